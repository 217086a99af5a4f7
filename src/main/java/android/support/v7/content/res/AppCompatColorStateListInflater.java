/*
 * Turns a color state list XML resource, a selector root with item children, into a
 * ColorStateList. createFromXml advances the parser to the root start tag, createFromXmlInner
 * rejects any root other than selector, and inflate walks the selector's direct item children.
 * Each item's color and alpha are resolved through the theme when one is given, and its other
 * attributes become a state spec. The spec and the alpha-scaled color go in at the same position
 * in two parallel arrays, which are cut to the item count at the end.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {
    // Scales the alpha channel of the color by the given factor.
    private static int modulateColorAlpha(int color, float alpha) {
        int srcA = Color.alpha(color);
        // For example, source alpha 255 with factor 0.5 gives Math.round(127.5), so alpha 128,
        // while the red, green and blue channels are kept.
        return ColorUtils.setAlphaComponent(color, Math.round(srcA * alpha));
    }

    /**
     * The parser may start anywhere before the root element, and theme may be null, in which case
     * attributes are resolved without it.
     */
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Skip ahead to the first start tag or the end of the document.
        do {
            type = parser.next();
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);
        // The loop stopped on end of document, so the input has no root element.
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return createFromXmlInner(r, parser, attrs, theme);
    }

    /**
     * Expects the parser to sit on the root start tag, and reports the parser position when the
     * tag is not selector.
     */
    private static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        String name = parser.getName();
        if (!name.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        return inflate(r, parser, attrs, theme);
    }

    /**
     * With a theme, values are resolved through it by obtainStyledAttributes with no default
     * style; without one, only the Resources lookup is used.
     */
    private static TypedArray obtainAttributes(Resources res, Resources.Theme theme, AttributeSet set, int[] attrs) {
        return theme == null ? res.obtainAttributes(set, attrs) : theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    private static ColorStateList inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Items count only as direct children of the selector. The loop ends at the selector's end
        // tag above this depth, or at end of document.
        int innerDepth = parser.getDepth() + 1;
        // Start with 20 slots; the arrays are replaced by what append returns, and listSize counts
        // the filled slots in both, which stay paired by index because every item appends to each
        // once.
        int[][] stateSpecs = new int[20][];
        int[] colors = new int[stateSpecs.length];
        int listSize = 0;
        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = parser.getDepth();
            if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                break;
            } else if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.getName().equals("item")) {
                TypedArray array = obtainAttributes(r, theme, attrs, R.styleable.ColorStateListItem);
                // An item without a color falls back to magenta rather than failing.
                int baseColor = array.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                float alphaMod = 1.0f;
                // android:alpha wins over the other alpha attribute when both are set; with
                // neither, the factor 1.0 leaves the color's alpha unchanged.
                if (array.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                    alphaMod = array.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                } else if (array.hasValue(R.styleable.ColorStateListItem_alpha)) {
                    alphaMod = array.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                }
                // The typed array is only needed for color and alpha; the state loop below reads
                // the raw attribute set instead.
                array.recycle();
                int numAttrs = attrs.getAttributeCount();
                int[] stateSpec = new int[numAttrs];
                int specSize = 0;
                for (int i = 0; i < numAttrs; i++) {
                    int attrResId = attrs.getAttributeNameResource(i);
                    // Every attribute other than color and alpha is a state; false states are stored negated.
                    if (attrResId != android.R.attr.color && attrResId != android.R.attr.alpha && attrResId != R.attr.alpha) {
                        // For example android:state_pressed="false" is stored as the negated id of
                        // state_pressed, and "true" as the id itself.
                        if (!attrs.getAttributeBooleanValue(i, false)) {
                            attrResId = -attrResId;
                        }
                        stateSpec[specSize] = attrResId;
                        specSize++;
                    }
                }
                // Drops the slots left unused by skipped color and alpha attributes; an item with
                // no state attributes gets an empty spec.
                int[] trimmedSpec = StateSet.trimStateSet(stateSpec, specSize);
                int color = modulateColorAlpha(baseColor, alphaMod);
                if (listSize != 0) {
                    int specLength = trimmedSpec.length;
                }
                colors = GrowingArrayUtils.append(colors, listSize, color);
                stateSpecs = GrowingArrayUtils.append(stateSpecs, listSize, trimmedSpec);
                listSize++;
            }
        }
        // Copy only the filled entries so the ColorStateList gets exactly one spec per color; a
        // selector with no items yields empty arrays.
        int[] colorList = new int[listSize];
        int[][] stateSpecList = new int[listSize][];
        System.arraycopy(colors, 0, colorList, 0, listSize);
        System.arraycopy(stateSpecs, 0, stateSpecList, 0, listSize);
        return new ColorStateList(stateSpecList, colorList);
    }
}
