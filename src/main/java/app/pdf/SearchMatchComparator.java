/*
 * Orders PageSpec matches by ascending index, then by descending text. String.valueOf makes null
 * text compare as "null".
 */
package app.pdf;

import java.util.Comparator;

public class SearchMatchComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        PageSpec s1 = (PageSpec) o1;
        PageSpec s2 = (PageSpec) o2;
        int i = (s1.index - s2.index);
        if(i == 0){
            return String.valueOf(s2.text).compareTo(String.valueOf(s1.text));
        }
        return i;
    }
}
