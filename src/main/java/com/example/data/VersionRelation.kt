/*
 * UNKNOWN is the relation reported when no version could be found, such as when the server cannot
 * be reached.
 */
package com.example.data

/** How a found version compares with the installed one. */
enum class VersionRelation {
    NEWER,
    OLDER,
    SAME,
    UNKNOWN
}
