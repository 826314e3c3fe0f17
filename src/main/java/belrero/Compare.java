package belrero;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders Map.Entry objects with Integer values: highest value first, equal values by key, so that
 * the grammar files come out the same on every run.
 */
public class Compare implements Comparator {

    public int compare(Object o1, Object o2) {
        Map.Entry e1 = (Map.Entry) o1;
        Map.Entry e2 = (Map.Entry) o2;
        int c = ((Integer) e2.getValue()).compareTo((Integer) e1.getValue());
        if (c == 0) {
            c = ((String) e1.getKey()).compareTo((String) e2.getKey());
        }
        return c;
    }
}
