// Stand-in for MPAndroidChart's Legend (a charting library not served here): when on, the chart
// writes its entries' labels beside their colours along its lower edge.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
