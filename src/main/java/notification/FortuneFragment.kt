package notification

import ak.im.ui.activity.BaseFragment

/**
 * The points tab of the main screen. MainActivity recognises it among its pages to set the title
 * and the points-details entry; this build adds no such page.
 */
class FortuneFragment : BaseFragment()
