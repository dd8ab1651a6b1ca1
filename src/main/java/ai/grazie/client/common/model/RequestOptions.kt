package ai.grazie.client.common.model

import ai.grazie.model.cloud.HeaderCollection

/**
 * Headers sent with one request in addition to the authorization header.
 */
class RequestOptions(val headers: HeaderCollection = HeaderCollection.empty())
