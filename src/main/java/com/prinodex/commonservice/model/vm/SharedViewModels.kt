package com.prinodex.commonservice.model.vm

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore

/**
 * One store for the whole process, so the same key gives the same view model in every activity,
 * and a view model outlives the activity that first asked for it.
 */
@PublishedApi
internal val sharedViewModelStore = ViewModelStore()

inline fun <reified VM : ViewModel> FragmentActivity.shareViewModels(key: String): Lazy<VM> =
    lazy { ViewModelProvider(sharedViewModelStore, ViewModelProvider.NewInstanceFactory())[key, VM::class.java] }
