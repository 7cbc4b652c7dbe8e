/*
 * Profile drawer item that reports its own type id and layout, so the drawer inflates and tells
 * apart a custom profile row.
 */
package mitalia;

import android.support.annotation.LayoutRes;

import com.mitalia.k9.R;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;

public class MyProfileDrawerItem extends ProfileDrawerItem {

    @Override
    public int getType() {
        return R.id.my_material_drawer_item_profile;
    }

    @Override
    @LayoutRes
    //The layout to be used for this type
    public int getLayoutRes() {
        return R.layout.my_material_drawer_item_profile;
    }
}
