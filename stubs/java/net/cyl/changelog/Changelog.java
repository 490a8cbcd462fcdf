// Stand-in for net.cyl.changelog.Changelog (+ Builder) of the changelog library (not served): reads
// the app's res/xml/changelog.xml and renders it as the HTML that AboutActivity.showChangelog puts
// in its dialog. Expected resource shape:
//   <changelog>
//       <release version="1.2" date="2020-05-01">
//           <change>One line of text</change>
//       </release>
//   </changelog>
// Releases are listed newest first, as in the file.
package net.cyl.changelog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

public class Changelog {

    public final Context context;
    public final int themeResId;
    public String title;
    public Integer titleColor;
    public String subtitle;
    public Integer subtitleColor;
    /** Extra CSS rules added after the default ones. */
    public String style;
    public Integer buttonText;
    public DialogInterface.OnClickListener buttonListener;
    public boolean showLastOnly;

    public Changelog(Context context, int themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    /**
     * Returns the changelog as HTML, or an empty string when the resource is missing or lists no
     * release. A null resource id reads the app's R.xml.changelog.
     */
    public String getChangelog(Integer xmlResId) {
        int id = xmlResId != null ? xmlResId : context.getResources().getIdentifier("changelog", "xml", context.getPackageName());
        if (id == 0) {
            return "";
        }
        StringBuilder releases = new StringBuilder();
        int count = 0;
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "release".equals(parser.getName())) {
                    if (showLastOnly && count > 0) {
                        break;
                    }
                    if (count > 0) {
                        releases.append("</ul>");
                    }
                    count++;
                    String version = parser.getAttributeValue(null, "version");
                    String date = parser.getAttributeValue(null, "date");
                    releases.append("<div><span class='h2'>").append(TextUtils.htmlEncode(version != null ? version : "")).append("</span>");
                    if (date != null) {
                        releases.append(" <span class='date'>").append(TextUtils.htmlEncode(date)).append("</span>");
                    }
                    releases.append("</div><ul>");
                } else if (event == XmlPullParser.START_TAG && "change".equals(parser.getName())) {
                    releases.append("<li>").append(TextUtils.htmlEncode(parser.nextText().trim())).append("</li>");
                }
            }
        } catch (Exception e) {
            return "";
        } finally {
            parser.close();
        }
        if (count == 0) {
            return "";
        }
        releases.append("</ul>");
        StringBuilder html = new StringBuilder("<style>.h1{font-size:1.4em;font-weight:bold;");
        if (titleColor != null) {
            html.append("color:").append(cssColor(titleColor)).append(';');
        }
        html.append("} .h2{font-weight:bold;");
        if (subtitleColor != null) {
            html.append("color:").append(cssColor(subtitleColor)).append(';');
        }
        html.append("} .date{color:gray;}");
        if (style != null) {
            html.append(style);
        }
        html.append("</style>");
        if (subtitle != null) {
            html.append("<div class='h2'>").append(TextUtils.htmlEncode(subtitle)).append("</div><br/>");
        }
        return html.append(releases).toString();
    }

    private static String cssColor(int color) {
        return String.format("#%06X", color & 0xFFFFFF);
    }

    public static class Builder {

        public final Context context;
        public final int themeResId;
        public String title;
        public Integer titleColor;
        public String subtitle;
        public Integer subtitleColor;
        public String style;
        public Integer buttonText;
        public DialogInterface.OnClickListener buttonListener;
        public boolean showLastOnly;

        public Builder(Context context, int themeResId) {
            this.context = context;
            this.themeResId = themeResId;
        }
    }
}
