/*
 * Builds the home list's header item by emitting layout nodes straight through the Composer: a row
 * holding the enlarged launcher logo, a weighted column with the brand label above the greeting,
 * and a settings button, followed by a small vertical gap. Each Row and Column opens its markers,
 * creates or reuses a node, then sets the measure policy, locals, key hash and modifier. It then
 * composes the children and calls endNode. Every sourceInformationMarkerStart needs a matching end
 * in reverse order, and the whole body is bypassed when the composer allows skipping.
 */
package com.solvitec.player.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvitec.player.R
import com.solvitec.player.ui.theme.AuraRadii
import com.solvitec.player.ui.theme.AuraSizes
import com.solvitec.player.ui.theme.AuraSpacing
import com.solvitec.player.ui.theme.madGlass

/**
 * The greeting is shown as the headline and onOpenSettings is the settings button's click handler;
 * both are fixed for the life of the instance, so a different greeting needs a new instance.
 */
private class HomeScreenItemContent(private val onOpenSettings: () -> Unit, private val greeting: String) :
    Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyItemScope,
    composer: Composer,
    changed: Int
  ): Unit = run {
    // When the change flags match this pattern and the composer reports it may skip, the
    // previously emitted header is kept and none of the steps below run.
    if (changed and 0x11 == 0x10 && composer.skipping) {
          composer.skipToGroupEnd()
      }
      else {
          // Tracing is paired: the matching traceEventEnd at the bottom runs under the same check.
          if (isTraceInProgress()) traceEventStart(-2000898570, changed, -1, "com.solvitec.player.ui.screens.HomeScreen.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:129)")
          // Header row: logo, brand label over the greeting, settings button
          val rowModifier = Modifier.fillMaxWidth().padding(horizontal = AuraSpacing.md)
          val centerVertically = Alignment.CenterVertically
          sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
          // Children are placed left to right and centred vertically, so the 58 dp logo and the
          // two-line text column share one centre line.
          val rowPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, `$composer` = composer, `$changed` = 48)
          sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
          val rowKeyHash = composer.compoundKeyHash
          val rowLocalMap = composer.currentCompositionLocalMap
          val rowMaterialized = composer.materializeModifier(rowModifier)
          val rowConstructor = ComposeUiNode.Constructor
          sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
          if (composer.applier !is Applier<*>) {
              invalidApplier()
          }
          composer.startReusableNode()
          // On first composition a new layout node is created; on recomposition the node already
          // at this slot is reused, so its children stay attached.
          if (composer.inserting) {
              composer.createNode(rowConstructor)
          } else {
              composer.useNode()
          }
          val rowUpdater = Updater<ComposeUiNode>(composer)
          rowUpdater.set(rowPolicy, ComposeUiNode.SetMeasurePolicy)
          rowUpdater.set(rowLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
          val setRowKeyHash = ComposeUiNode.SetCompositeKeyHash
          // The key hash is remembered in the slot table and pushed to the node only on insertion
          // or when it differs, which avoids a node update on every recomposition.
          if (composer.inserting || composer.rememberedValue() != rowKeyHash) {
              composer.updateRememberedValue(rowKeyHash)
              composer.apply(rowKeyHash, setRowKeyHash)
          }
          rowUpdater.set(rowMaterialized, ComposeUiNode.SetModifier)
          sourceInformationMarkerStart(composer, -407840262, "C101@5126L9:Row.kt#2w3rfo")
          val rowScope: RowScope = RowScopeInstance
          val painter = painterResource(R.drawable.ic_launcher_foreground, `$composer` = composer, `$changed` = 0)
          val logoModifier = Modifier.size(58.dp).clip(AuraRadii.artwork)
          composer.startReplaceGroup(1568463478)
          var scaleBlock = composer.rememberedValue()
          // The scale lambda is stored on the first run and read back afterwards, so graphicsLayer
          // always receives the same instance and the modifier compares equal across
          // recompositions.
          if (scaleBlock == Composer.Empty) {
              // Enlarge the launcher foreground so it fills its clipped frame
              scaleBlock = { layer: GraphicsLayerScope ->
                  layer.scaleX = 1.55f
                  layer.scaleY = 1.55f
              }
              composer.updateRememberedValue(scaleBlock)
          }
          @Suppress("UNCHECKED_CAST")
          val scaleUp = scaleBlock as GraphicsLayerScope.() -> Unit
          composer.endReplaceGroup()
          // With a 58 dp frame and 1.55 scaling, the logo is drawn about 89.9 dp wide and the clip
          // trims it back to 58 dp; the null content description marks it as decorative.
          Image(painter, null, logoModifier.graphicsLayer(scaleUp), `$composer` = composer, `$changed` = 432, `$default` = 120)
          Spacer(Modifier.width(AuraSpacing.sm), `$composer` = composer, `$changed` = 6)
          // weight(1f) gives the text column all the width left after the logo, the spacer and the
          // settings button, which lets a long greeting ellipsize instead of pushing the button
          // off screen.
          val textColumnModifier = with(rowScope) { Modifier.weight(1f) }
          sourceInformationMarkerStart(composer, -483455358, "CC(Column)P(2,3,1)86@4330L61,87@4396L133:Column.kt#2w3rfo")
          // Column children stack from the top and align to the start edge, placing the brand
          // label directly above the greeting.
          val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, `$composer` = composer, `$changed` = 0)
          sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
          val columnKeyHash = composer.compoundKeyHash
          val columnLocalMap = composer.currentCompositionLocalMap
          val columnMaterialized = composer.materializeModifier(textColumnModifier)
          val columnConstructor = ComposeUiNode.Constructor
          sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
          if (composer.applier !is Applier<*>) {
              invalidApplier()
          }
          composer.startReusableNode()
          if (composer.inserting) {
              composer.createNode(columnConstructor)
          } else {
              composer.useNode()
          }
          val columnUpdater = Updater<ComposeUiNode>(composer)
          columnUpdater.set(columnPolicy, ComposeUiNode.SetMeasurePolicy)
          columnUpdater.set(columnLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
          val setColumnKeyHash = ComposeUiNode.SetCompositeKeyHash
          if (composer.inserting || composer.rememberedValue() != columnKeyHash) {
              composer.updateRememberedValue(columnKeyHash)
              composer.apply(columnKeyHash, setColumnKeyHash)
          }
          columnUpdater.set(columnMaterialized, ComposeUiNode.SetModifier)
          sourceInformationMarkerStart(composer, -384784025, "C88@4444L9:Column.kt#2w3rfo")
          val brandLetterSpacing = 3.sp
          Text(
              text = "TRILOX",
              color = MaterialTheme.colorScheme.secondary,
              letterSpacing = brandLetterSpacing,
              style = MaterialTheme.typography.labelSmall,
              `$composer` = composer,
              `$changed` = 12582918,
              `$changed1` = 0,
              `$default` = 65402
          )
          val headlineLarge = MaterialTheme.typography.headlineLarge
          // The greeting is clamped to one line with an ellipsis, so its length never changes the
          // header's height.
          Text(
              text = greeting,
              color = MaterialTheme.colorScheme.onBackground,
              overflow = TextOverflow.Ellipsis,
              maxLines = 1,
              style = headlineLarge,
              `$composer` = composer,
              `$changed` = 6,
              `$changed1` = 3120,
              `$default` = 55290
          )
          // These close, innermost first, the column-scope marker, the column node via endNode,
          // then the ReusableComposeNode, Layout and Column markers; reordering them would
          // unbalance the composer's groups.
          sourceInformationMarkerEnd(composer)
          composer.endNode()
          sourceInformationMarkerEnd(composer)
          sourceInformationMarkerEnd(composer)
          sourceInformationMarkerEnd(composer)
          // The button is sized to the minimum touch target with the pill glass look, and its icon
          // comes from a shared singleton composable, so no content lambda is created per
          // composition.
          IconButton(
              onClick = onOpenSettings,
              modifier = Modifier.size(AuraSizes.minTouchTarget).madGlass(AuraRadii.pill),
              content = `ComposableSingletons$HomeScreenKt`.`lambda-1`,
              `$composer` = composer,
              `$changed` = 196608,
              `$default` = 28
          )
          // The same closing sequence for the row: the row-scope marker, the row node, then its
          // ReusableComposeNode, Layout and Row markers.
          sourceInformationMarkerEnd(composer)
          composer.endNode()
          sourceInformationMarkerEnd(composer)
          sourceInformationMarkerEnd(composer)
          sourceInformationMarkerEnd(composer)
          // This gap sits below the row inside the same item, separating the header from whatever
          // the list shows next.
          Spacer(Modifier.height(AuraSpacing.sm), `$composer` = composer, `$changed` = 6)
          if (isTraceInProgress()) traceEventEnd()
      }
  }
}
