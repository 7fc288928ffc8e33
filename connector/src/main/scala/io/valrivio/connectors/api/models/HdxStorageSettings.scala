package io.valrivio.connectors.api.models

/**
 * A table's storage as the API returns it; partition paths are relative to the bucket path.
 */
case class HdxStorageSettings(bucketPath: String)
