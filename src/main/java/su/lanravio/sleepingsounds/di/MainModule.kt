package su.lanravio.sleepingsounds.di

import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import su.lanravio.sleepingsounds.db.SoundsDatabase
import su.lanravio.sleepingsounds.metrics.LifeTimeHelper
import su.lanravio.sleepingsounds.net.ServiceProvider
import su.lanravio.sleepingsounds.net.SoundsService
import su.lanravio.sleepingsounds.net.SoundsServiceManager
import su.lanravio.sleepingsounds.repository.CategoryRepository
import su.lanravio.sleepingsounds.repository.ComposerRepository
import su.lanravio.sleepingsounds.repository.FavoriteRepository
import su.lanravio.sleepingsounds.repository.PaymentRepository
import su.lanravio.sleepingsounds.repository.ProfileRepository
import su.lanravio.sleepingsounds.repository.SoundsRepository
import su.lanravio.sleepingsounds.support.Billing
import su.lanravio.sleepingsounds.support.Preferences
import su.lanravio.sleepingsounds.ui.MainActivity
import su.lanravio.sleepingsounds.ui.MainActivityViewModel
import su.lanravio.sleepingsounds.ui.admin.AdminViewModel
import su.lanravio.sleepingsounds.ui.admin.category.CategoryViewModel
import su.lanravio.sleepingsounds.ui.admin.category.add.AddCategoryViewModel
import su.lanravio.sleepingsounds.ui.composer.ComposerViewModel
import su.lanravio.sleepingsounds.ui.favorite.FavoriteViewModel
import su.lanravio.sleepingsounds.ui.main.MainViewModel
import su.lanravio.sleepingsounds.ui.pack.PackViewModel
import su.lanravio.sleepingsounds.ui.packs.PacksViewModel
import su.lanravio.sleepingsounds.ui.profile.ProfileViewModel
import su.lanravio.sleepingsounds.ui.purchase.WeeklySubscriptionViewModel
import su.lanravio.sleepingsounds.ui.sleep.CategoriesViewModel
import su.lanravio.sleepingsounds.ui.sleep.SleepViewModel
import su.lanravio.sleepingsounds.ui.splash.SplashViewModel
import su.lanravio.sleepingsounds.ui.tour.TourViewModel

/**
 * Koin resolves get() by type when the dependency is first requested, so the order of definitions
 * here does not matter.
 */
val mainModule = module {
    single {
        // The application context is used so the single database instance never holds on to an
        // activity.
        SoundsDatabase.getDatabase(androidApplication())
    }
    // Registered under SoundsService so every get() asking for that type receives this one
    // instance.
    single<SoundsService> {
        ServiceProvider.buildService(
            "https://backend.example:8074/"
        )
    }
    single {
        SoundsServiceManager(get(), androidContext())
    }
    single {
        ComposerRepository(get(), get())
    }
    single {
        ProfileRepository(get(), get())
    }
    single {
        SoundsRepository(get(), get())
    }
    single {
        CategoryRepository(get(), get())
    }
    single {
        FavoriteRepository(get(), get())
    }
    single {
        PaymentRepository(get())
    }
    // Preferences is passed as-is, so every get() returns that same instance.
    single {
        Preferences
    }
    single {
        Billing(androidApplication(), get()) //Стоит здесь, чтобы все вьюмодели использовали один и тот же
    }
    single {
        LifeTimeHelper(get())
    }
    viewModel {
        SplashViewModel(get(), get())
    }
    viewModel {
        TourViewModel(get(), get())
    }
    viewModel {
        MainViewModel(it[0], get(), get())
    }
    viewModel {
        AdminViewModel()
    }
    viewModel {
        // Runtime parameters are read by position: getStateViewModel puts the SavedStateHandle
        // first (it[0], which get() finds by type), so it[1] and it[2] must match the order of
        // parametersOf at the call site. Swapping them passes the wrong values without a compile
        // error.
        PackViewModel(it[2], get(), it[1], get(), get(), get(), get())
    }
    viewModel {
        CategoryViewModel(get())
    }
    viewModel {
        AddCategoryViewModel(get())
    }
    viewModel {
        FavoriteViewModel(get())
    }

    viewModel {
        // Both it[0] and it[1] must be supplied when this view model is requested. A missing
        // parameter fails only at runtime.
        PacksViewModel(it[0], it[1], get(), get(), get())
    }
    viewModel {
        ComposerViewModel(it[0], get())
    }
    viewModel {
        ProfileViewModel(get(), get())
    }
    viewModel {
        SleepViewModel(get(), get())
    }
    viewModel {
        CategoriesViewModel(get())
    }
    viewModel {
        MainActivityViewModel(get(), get())
    }
    viewModel {
        WeeklySubscriptionViewModel(get())
    }
    scope<MainActivity> {
    }
}
