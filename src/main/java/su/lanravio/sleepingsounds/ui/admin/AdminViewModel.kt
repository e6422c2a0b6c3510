package su.lanravio.sleepingsounds.ui.admin

import su.lanravio.easycards.ui.base.BaseViewModel

/**
 * Admin section's view model; it only holds the router its screens navigate with.
 */
class AdminViewModel : BaseViewModel()
