/*
 * Holds the five downloads-screen lambdas as single shared instances, so every use passes the same
 * object and Compose can compare them. Each field wraps one of the Kt1 to Kt5 objects via
 * composableLambdaInstance. The key it uses equals the one that object passes to traceEventStart,
 * and the second argument is false. Fields are set up when the object is first accessed.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Composable lambdas of the downloads screen, created once and shared.
public object ComposableSingletonsDownloadsStudioScreenKt {
  internal val lambda_1:
      Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -1194739295,
        false,
        ComposableSingletonsDownloadsStudioScreenKt1,
      ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * lambda_2, lambda_3 and lambda_4 share the LazyItemScope receiver type, so any of them fits
   * where list item content is expected.
   */
  internal val lambda_2:
      Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1916010756,
        false,
        ComposableSingletonsDownloadsStudioScreenKt2,
      ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_3:
      Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
        -1009574405,
        false,
        ComposableSingletonsDownloadsStudioScreenKt3,
      ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val lambda_4:
      Function3<LazyItemScope, Composer, Int, Unit> =
      composableLambdaInstance(
        1079215813,
        false,
        ComposableSingletonsDownloadsStudioScreenKt4,
      ) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * lambda_5 is a Function2 because its content takes no receiver scope, only the composer and
   * flags.
   */
  internal val lambda_5: Function2<Composer, Int, Unit> =
      composableLambdaInstance(
        792916532,
        false,
        ComposableSingletonsDownloadsStudioScreenKt5,
      ) as Function2<Composer, Int, Unit>
}
