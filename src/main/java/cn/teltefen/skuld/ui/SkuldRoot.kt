/*
 * Shows either the login screen or the main navigation graph, depending on the view model's
 * session state, inside the theme the view model selects. Both the theme and the session flows are
 * collected with lifecycle awareness, so a change to loggedIn swaps the whole content tree. After
 * login, MainNav builds a navigation controller, starts one sync, and routes between home, task
 * detail, calendar, search and settings, with every screen sharing the same AppViewModel.
 */
package cn.teltefen.skuld.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cn.teltefen.skuld.ui.calendar.CalendarScreen
import cn.teltefen.skuld.ui.detail.TaskDetailScreen
import cn.teltefen.skuld.ui.home.HomeScreen
import cn.teltefen.skuld.ui.login.LoginScreen
import cn.teltefen.skuld.ui.search.SearchScreen
import cn.teltefen.skuld.ui.settings.SettingsScreen
import cn.teltefen.skuld.ui.theme.SkuldAppTheme
import cn.teltefen.skuld.ui.theme.SkuldTheme

@Composable
fun SkuldRoot(
    vm: AppViewModel,
    loginBusy: Boolean,
    loginError: String?,
    onStartLogin: () -> Unit,
) {
    val choice by vm.theme.collectAsStateWithLifecycle()
    val session by vm.session.collectAsStateWithLifecycle()

    SkuldAppTheme(choice) {
        Surface(modifier = Modifier.fillMaxSize(), color = SkuldTheme.colors.sunken) {
            // When the session logs out, MainNav leaves composition, so its navigation controller
            // and back stack are dropped and start fresh at "home" on the next login.
            if (!session.loggedIn) {
                LoginScreen(vm, loginBusy, loginError, onStartLogin)
            } else {
                MainNav(vm)
            }
        }
    }
}

@Composable
private fun MainNav(vm: AppViewModel) {
    val nav = rememberNavController()
    // The Unit key makes this run once each time MainNav enters composition, that is after each
    // login, rather than on every recomposition.
    LaunchedEffect(Unit) { vm.syncNow() }
    NavHost(navController = nav, startDestination = "home") {
        composable("home") {
            HomeScreen(
                vm,
                onOpenTask = { nav.navigate("task/$it") },
                onOpenSearch = { nav.navigate("search") },
                onOpenCalendar = { nav.navigate("calendar") },
                onOpenSettings = { nav.navigate("settings") },
            )
        }
        // navigate("task/42") yields taskId "42"; a missing argument becomes an empty string
        // through orEmpty.
        composable("task/{taskId}") { backStack ->
            val taskId = backStack.arguments?.getString("taskId").orEmpty()
            TaskDetailScreen(taskId, vm) { nav.popBackStack() }
        }
        composable("calendar") {
            // Opening a task pushes the task route on top of this one, so popping from the detail
            // screen returns here.
            CalendarScreen(vm, { nav.navigate("task/$it") }) { nav.popBackStack() }
        }
        composable("search") {
            SearchScreen(vm, { nav.navigate("task/$it") }) { nav.popBackStack() }
        }
        composable("settings") {
            SettingsScreen(vm) { nav.popBackStack() }
        }
    }
}
