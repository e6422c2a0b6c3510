/*
 * Contract for objects that receive a Router, or null otherwise.
 */
package su.lanravio.easycards.ui.base

import su.lanravio.sleepingsounds.support.Router

interface RouterHolder {
    var router: Router?
}
