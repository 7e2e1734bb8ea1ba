package privodex.com.wxsp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the "later" text button
internal val laterButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "以后再说")
}

// Label of the exit text button
internal val exitButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "退出")
}

// Label of the download button
internal val downloadButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "去下载")
}
