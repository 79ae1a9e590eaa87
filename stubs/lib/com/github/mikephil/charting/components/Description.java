// Stand-in for MPAndroidChart's Description (a charting library not served here): the text a
// chart writes in its lower right corner.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String text = "Description Label";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
