/**
 * Menu entry text; equals compares it with the other object's toString result.
 */
class MenuItem {
    String text=null;

    public MenuItem(String s) {
	text=s;
    }

    public boolean equals(Object co) {
	return(text.equals(co.toString()));
    }

    public String toString() {
	return(text);
    }
    
    public void setText(String s) {
	text=s;
    }
}
