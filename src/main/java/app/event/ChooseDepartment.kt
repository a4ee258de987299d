/*
 * Data class around one OrganizationBean, so equality and hashing follow that bean.
 */
package app.event

import ak.im.module.OrganizationBean

data class ChooseDepartment(val org: OrganizationBean)
