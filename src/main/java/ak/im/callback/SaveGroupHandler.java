/*
 * Stores a Group in the local database, choosing between an insert and a full update by checking
 * at construction time whether the simple name already exists there.
 */
package ak.im.callback;

import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import im.utils.Log;

public class SaveGroupHandler implements Action {

	private final Group 	group        ;
	// decides between updating an existing row and inserting a new one
	private final boolean	existsInDb   ;

	public SaveGroupHandler(Group group) {
		this.group      			= group;
		// The check runs once, here, so a row written between construction and execute() still
		// takes the insert path.
		this.existsInDb   			= GroupManager.getInstance().isGroupExitsInDbBySimpleName(group.getSimpleName());
	}

	@Override
	public void execute() {
		Log.i("GroupSaveHandler", "handler execute");
		Log.i("GroupSaveHandler", "GroupSaveHandler isUpdate :" + existsInDb);

		if(!existsInDb){
			GroupManager.getInstance().saveGroupIntoDB(group);
		}else{
			GroupManager.getInstance().updateWholeGroupInfoInDB(group);
		}
	}

}
