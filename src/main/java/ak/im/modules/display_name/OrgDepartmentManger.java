package ak.im.modules.display_name;

public class OrgDepartmentManger {
	// CTORS []
	// OTHER None getDetailOrgNameWithGroupDuty(User)
	// OTHER String getUserSimpleOrgName(User)
}
