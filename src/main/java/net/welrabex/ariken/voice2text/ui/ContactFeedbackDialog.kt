/*
 * Shows a dialog with a feedback QR image and a close button, and saves that image to the gallery
 * when it is long-pressed. The save runs on an IO thread, and a toast reports success or failure
 * afterwards. Below Android Q, if write permission is not yet granted, the long press first asks
 * for it through an activity-result launcher. The launcher's callback then either saves the image
 * or shows the failure toast.
 */
package net.welrabex.ariken.voice2text.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.welrabex.ariken.voice2text.R
import net.welrabex.ariken.voice2text.util.FeedbackQrImageSaver

@Composable
fun ContactFeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both messages are read here during composition because stringResource is composable and
    // cannot be called from the coroutine or the launcher callback below.
    val saveSuccess = stringResource(R.string.contact_feedback_save_success)
    val saveFailed = stringResource(R.string.contact_feedback_save_failed)

    fun saveQrAndToast() {
        scope.launch {
            // Only the save runs on Dispatchers.IO. The toast runs after withContext returns, back
            // in the scope's own context, and picks its message from the Boolean the saver
            // returns.
            val ok = withContext(Dispatchers.IO) {
                FeedbackQrImageSaver.saveDrawableToGallery(context, R.drawable.feedback_qr)
            }
            Toast.makeText(context, if (ok) saveSuccess else saveFailed, Toast.LENGTH_SHORT).show()
        }
    }

    // The launcher has to be registered during composition so that onQrLongPress can launch it
    // later. If permission is denied, the same failure toast is shown as for a failed save.
    val storagePermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            saveQrAndToast()
        } else {
            Toast.makeText(context, saveFailed, Toast.LENGTH_SHORT).show()
        }
    }

    fun onQrLongPress() {
        // Before Android Q, writing to the gallery needs the storage write permission
        val needsLegacyWrite = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
        // If the device is on Q or later, or permission is already granted, this is false and the
        // image is saved directly.
        if (needsLegacyWrite) {
            storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            saveQrAndToast()
        }
    }

    // Both the close button and an outside dismissal call onDismiss, so the caller decides when
    // the dialog leaves the screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.contact_feedback_close))
            }
        },
        title = { Text(stringResource(R.string.contact_feedback_action)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.contact_feedback_hint),
                    style = MaterialTheme.typography.bodyMedium
                )
                Image(
                    painter = painterResource(R.drawable.feedback_qr),
                    contentDescription = stringResource(R.string.contact_feedback_qr_desc),
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                        .pointerInput(Unit) {
                            // Only a long press starts the save, and a plain tap on the image does
                            // nothing.
                            detectTapGestures(onLongPress = { onQrLongPress() })
                        }
                )
            }
        }
    )
}
