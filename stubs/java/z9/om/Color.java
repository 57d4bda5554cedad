// Stand-in for the Z9 platform's class: an RGB color (e.g. an event's background), stored as its 24-bit value.
package z9.om;

import javax.persistence.Embeddable;

@Embeddable
public class Color {
    private Integer rgb;

    public Color() {
    }

    public Color(int rgb) {
        this.rgb = rgb;
    }

    /** parses "#RRGGBB" */
    public static Color parseHtmlColorString(String s) {
        return new Color(Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16));
    }
}
