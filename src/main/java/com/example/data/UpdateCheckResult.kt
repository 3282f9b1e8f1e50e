package com.example.data

import java.io.File

/**
 * What AppUpdateManager.checkServerForUpdate found. readyApkFile is a downloaded APK that can be
 * installed as it is; errorMessage is set only when the server could not be reached.
 */
data class UpdateCheckResult(
    val installedVersionName: String,
    val installedVersionCode: Long,
    val foundVersionName: String,
    val foundVersionCode: Long,
    val relation: VersionRelation,
    val readyApkFile: File?,
    val isMandatory: Boolean,
    val errorMessage: String?
)
