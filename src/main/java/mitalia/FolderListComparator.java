/*
 * Orders folder holders so the one whose name equals the given inbox name comes first; all others
 * compare equal, so a stable sort keeps their order.
 */
package mitalia;

import com.mitalia.k9.activity.FolderInfoHolder;

import java.util.Comparator;

public class FolderListComparator  implements Comparator<FolderInfoHolder> {
	String folderInboxName;
 	
	public FolderListComparator(String folder) {
	
		folderInboxName=folder;
}
	@Override
	public int compare(FolderInfoHolder lhs, FolderInfoHolder rhs) {
		if (lhs==null&&rhs==null) return 0;
		else if (folderInboxName.equals(rhs.name)) return folderInboxName.equals(lhs.name) ? 0 : 1;
		else if (folderInboxName.equals(lhs.name)) return -1;
		else return 0;
	}
	

}
