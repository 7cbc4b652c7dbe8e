/*
 * Holds a string ArrayAdapter whose getView returns convertView unchanged, creating and binding
 * nothing. Rows are therefore whatever view the list passes in, or null when it passes none.
 */
package mitalia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class ListViews {
    public static class MyArrayAdapter extends ArrayAdapter<String> {

        public MyArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return convertView;
        }
    }
}
