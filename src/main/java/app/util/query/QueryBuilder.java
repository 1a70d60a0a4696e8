/*
 * Turns a flat JSON object into a query-style string by parsing it into an insertion-ordered map
 * and appending each entry with a separator, returning an empty string whenever parsing or
 * trimming throws.
 */
package app.util.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class QueryBuilder {
    // Joins the JSON object's fields as key=value pairs separated by '&', keeping their order
    public static String toQueryString(String json) {
        // Stays empty if anything below throws, so malformed JSON comes back as "".
        String str = "";
        try {
            // OrderedField makes the map keep fields in the order they appear in the JSON text.
            LinkedHashMap<String,Object> map = JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField);
            Iterator i = map.entrySet().iterator();
            StringBuilder builder = new StringBuilder();
            while(i.hasNext()){
                Map.Entry next = (Map.Entry)i.next();
                builder.append((String)next.getKey());
                builder.append("=");
                Object rawValue = next.getValue();
                String value = rawValue == null ? null : rawValue.toString();
                // A null or empty value still emits "key=", so the key is kept; {"a":1,"b":""}
                // gives "a=1&b=".
                if(value == null || value.isEmpty()){
                    builder.append("&");
                    continue;
                }
                builder.append(value);
                builder.append("&");
            }
            // Drops the trailing '&'; for an empty object the length is 0, substring(0,-1) throws,
            // and the catch leaves str as "".
            str = builder.toString().substring(0, builder.length()-1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
}
