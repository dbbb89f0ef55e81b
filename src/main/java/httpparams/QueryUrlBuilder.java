/*
 * Builds a query URL from parameters kept in sorted, lower-cased name order, with values encoded
 * as UTF-8 form data.
 */
package httpparams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public final class QueryUrlBuilder extends OrderedStringMap {
    public String baseUrl;

    public QueryUrlBuilder(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns null for a null url, and the url itself when there are no parameters. Otherwise
     * names are added as they are and values are URL-encoded, joined by &. With a="x y" and b="1",
     * "/p" becomes "/p?a=x+y&b=1".
     */
    public final String buildUrl(String url) {
        if (url == null) {
            return null;
        }
        if (entries == null || entries.isEmpty()) {
            return url;
        }
        StringBuffer stringbuffer = new StringBuffer(url).append("?");
        StringBuffer query = new StringBuffer();
        boolean separatorNeeded = false;
        Iterator<Map.Entry<String, String>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            String encodedparam = null;
            Map.Entry<String, String> entry = iterator.next();
            if (separatorNeeded) {
                query.append("&");
            }
            String paramname = entry.getKey();
            String paramvalue = entry.getValue();
            if (paramvalue != null) {
                try {
                    encodedparam = URLEncoder.encode(paramvalue, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            query.append(paramname);
            query.append("=");
            query.append(encodedparam);
            separatorNeeded = true;
        }
        stringbuffer.append(query.toString());
        return stringbuffer.toString();
    }

    /**
     * Trims both arguments and lower-cases the name, so "Page " and "page" share one entry and the
     * later value wins. A null argument throws NullPointerException at trim.
     */
    public final void addParam(String paramname, String paramvalue) {
        String pname = paramname.trim();
        String pvalue = paramvalue.trim();
        if (pname != null && pvalue != null) {
            pname = pname.toLowerCase();
            entries.put(pname.trim(), pvalue.trim());
        }
    }
}
