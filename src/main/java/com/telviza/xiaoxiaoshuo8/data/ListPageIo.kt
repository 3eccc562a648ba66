package com.telviza.xiaoxiaoshuo8.data

import com.telviza.xiaoxiaoshuo8.ui.base.toAppException

import java.util.concurrent.CancellationException

// 取消原样抛出，其余异常统一转为 AppException。
internal suspend fun BookRepository.listPageIo(categoryPath:String)= try { api.category(categoryPath) } catch(e:CancellationException){throw e} catch(t:Throwable){throw t.toAppException()}
