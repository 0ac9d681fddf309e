/*
 * Holds a local job's result: state, optional error details, finish time.
 */
package com.fenrilia.mps.core

import kotlinx.serialization.Serializable

/** 本地任务结果。 */
@Serializable
data class MpsLocalJobState(
    /** 任务状态。 */
    var state: String,
    /** 失败码。 */
    var errorCode: String?,
    /** 失败原因。 */
    var errorMsg: String?,
    /** 完成时间。 */
    var finishedAt: Long?,
) {
    /**
     * Empty, for companion extensions.
     */
    companion object
}
