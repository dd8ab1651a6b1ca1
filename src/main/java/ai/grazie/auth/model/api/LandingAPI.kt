/*
 * Names landing routes by path alone, with no request or response types; the extension install
 * route sits under Extension.
 */
package ai.grazie.auth.model.api

import ai.grazie.model.cloud.API

object LandingAPI {
    object Tools : API {
        override val path = "/tools"
    }

    object OptOut : API {
        override val path = "/opt-out"
    }

    object Extension {
        object Install : API {
            override val path = "/browser-extension/install"
        }
    }
}
