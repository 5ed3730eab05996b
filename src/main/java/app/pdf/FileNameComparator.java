/*
 * Orders FileRecord objects by date when sortKey starts with "date", otherwise by name. Descending
 * order swaps the operands instead of negating the result.
 */
package app.pdf;

import java.util.Comparator;

public class FileNameComparator implements Comparator {

    public String sortKey;
    public boolean ascending=false;

    public FileNameComparator(String sortKey,boolean ascending){
        this.sortKey = sortKey;
        this.ascending =ascending;
    }
    public int compare(Object o1, Object o2) {
       int  return_value=0;
        // Only the prefix is checked. For example, "date_asc" and "dated" both sort by date, while
        // "name" or any other key sorts by name.
        if(sortKey.startsWith("date")){
            if(ascending)
                return_value =((FileRecord)o1).date.compareTo( ((FileRecord)o2).date);
            else
                return_value=((FileRecord)o2).date.compareTo( ((FileRecord)o1).date);
        }
        else{
            if(ascending)
                return_value=((FileRecord)o1).name.compareTo( ((FileRecord)o2).name);
            else
                return_value=((FileRecord)o2).name.compareTo( ((FileRecord)o1).name);
        }
        // A null date or name on the receiving record throws a NullPointerException, because
        // compareTo is called on it directly.
        return return_value;
    }
}
