/*
 * Builds the program's entry class by passing a HellsPitCanvas, two true flags and a two-colour
 * array to the BSMenu constructor.
 */
import com.jalderia.hp.nokiacolour.HellsPitCanvas;
import com.jalderia.nokiacolor.BSMenu;

public class HellsPit extends BSMenu {

    public HellsPit() {
        super(new HellsPitCanvas(), true, true, new int[]{0xffffff, 0x000000});
    }
    
}
