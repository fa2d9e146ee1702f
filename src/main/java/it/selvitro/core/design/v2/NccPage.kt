/*
 * A screen's page and its headings. The page lays its header and content out in one LazyColumn on
 * the screen background, capped at its width on large screens, and pulls to refresh when it is
 * given onRefresh. The headers are a back header, a top bar, a section title and a separator line.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import kotlinx.coroutines.launch

/**
 * A scrolling page: [header] first, then [content]; [onRefresh] runs on pull to refresh. A plain
 * Text given as the header is drawn as the page title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NccPage(
    modifier: Modifier = Modifier,
    width: NccPageWidth = NccPageWidth.Reading,
    onRefresh: (suspend () -> Unit)? = null,
    header: @Composable () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    BoxWithConstraints(modifier.fillMaxSize().background(BkColor.screen), contentAlignment = Alignment.TopCenter) {
        val layout = NccLayoutClass.of(maxWidth.value.toInt())
        val list = @Composable {
            LazyColumn(
                Modifier.widthIn(max = NccLayout.maxWidth(width, layout)).fillMaxSize(),
                contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item { ProvideTextStyle(TextStyle(color = BkColor.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold), header) }
                content()
            }
        }
        if (onRefresh == null) {
            list()
        } else {
            val scope = rememberCoroutineScope()
            var refreshing by remember { mutableStateOf(false) }
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = {
                    scope.launch {
                        refreshing = true
                        try { onRefresh() } finally { refreshing = false }
                    }
                },
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter,
            ) { list() }
        }
    }
}

/** Back arrow, [title], and a spinner while [loading]. */
@Composable
fun NccHeader(title: String, onBack: () -> Unit, loading: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Indietro", tint = BkColor.azure2)
        }
        Text(title, Modifier.weight(1f), color = BkColor.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = BkColor.azure, strokeWidth = 2.dp)
    }
}

/** A [subtitle] over a large [title]; [semanticTag] is its test tag. */
@Composable
fun NccTopBar(title: String, subtitle: String, semanticTag: String) {
    Column(Modifier.fillMaxWidth().padding(top = 8.dp).testTag(semanticTag)) {
        Text(subtitle, color = BkColor.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(title, color = BkColor.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

/** The heading of a section of a page. */
@Composable
fun NccSectionTitle(text: String) {
    Text(
        text, Modifier.fillMaxWidth().padding(top = 6.dp),
        color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold,
    )
}

/** A thin full-width line. */
@Composable
fun NccSeparator() {
    HorizontalDivider(thickness = 1.dp, color = BkColor.line)
}
