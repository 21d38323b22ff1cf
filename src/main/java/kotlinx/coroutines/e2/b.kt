/*
 * Starts suspend lambdas with a receiver directly on the calling thread, so they run until their
 * first suspension. One function reports each outcome to a completion continuation; the other runs
 * a block as a scope coroutine's body and turns its outcome into a value, the suspension marker or
 * a throw.
 */
@file:JvmName("b")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package kotlinx.coroutines.e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.i0
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverFromStackFrame
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.l1

/**
 * 开启一个挂起协程，并运行到第一个挂起点
 */
internal fun <R, T> (suspend R.() -> T).a(
    receiver: R,
    completion: Continuation<T>
) {
    probeCoroutineCreated(completion)
    //运行并处理异常
    val result = try {
        //挂起函数的执行上下文
        val context = completion.context
        // The returned old value is what restoreThreadContext needs, and the finally puts it back
        // even when the lambda throws.
        val oldValue = updateThreadContext(context, null)
        try {
            //使用运行此lambda的上下文
            startCoroutineUninterceptedOrReturn(receiver, completion)
        } finally {
            //还原到之前的上下文
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw before the first suspension goes to completion as a failure, and the return
        // keeps completion from being resumed a second time.
        completion.resumeWith(Result.failure(e))
        return
    }
    // On suspension the lambda resumes completion itself later, so only an immediate result is
    // delivered here.
    if (result !== COROUTINE_SUSPENDED) completion.resumeWith(Result.success(result as T))
}

internal fun <T, R> ScopeCoroutine<T>.b(receiver: R, block: suspend R.() -> T): Any? {
    //1、当前job状态的改变
    q0()
    val result = try {
        //2、挂起函数的处理，进行线性处理操作
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }
    //挂起中：直接返回挂起标记
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    //3、挂起函数执行后的状态切换变换{S(result)}
    val state = S(result)
    //针对各种状态，进行反应
    return when {
        //正在等待子协程完成的情况
        state === l1.b -> COROUTINE_SUSPENDED
        //异常完成：恢复堆栈后抛出异常
        state is CompletedExceptionally -> {
            val exception = state.cause
            val continuation = uCont
            // The exception goes through recoverFromStackFrame only when i0.d() is true and uCont
            // is a CoroutineStackFrame; otherwise it is thrown as is.
            throw if (i0.d() && continuation is CoroutineStackFrame)
                recoverFromStackFrame(exception, continuation)
            else exception
        }
        //正常完成：返回拆箱后的结果
        else -> l1.h(state)
    }
}
