/*
 * Both entry points pass the intent on to SyrivanModule.handleIntent: the launch intent in
 * onCreate, and each later one in onNewIntent.
 */
package io.syrivan.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

// The app's activity. A notification tap opens it (singleTop: onNewIntent when it is on top), and
// its extras go on to JS.
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    SyrivanModule.handleIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return the newest tap; without it the activity keeps reporting the
    // intent it was launched with.
    setIntent(intent)
    SyrivanModule.handleIntent(intent)
  }
}
