/*
 * Closes the held drawer state when run as a suspending action, ignoring the passed coroutine
 * scope.
 */
package cn.teltefen.skuld.ui.home

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

class HomeScreenCloseDrawer1(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    drawerState.close()
  }
}
