/*
 * Holds the screen state for a stored credential. On creation it reads the token metadata and
 * loads the check result for that fingerprint on the IO dispatcher, then publishes a state with
 * loading=false. Manual saving, QR saving and deletion share one guard: the call is ignored while
 * loading or busy, and otherwise busy is set before the coroutine starts. Success replaces the
 * whole state, while failure copies it with busy=false and a message.
 */
package ru.welronia.markscanner

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChzAuthViewModel(application: Application) : AndroidViewModel(application) {
    private val store = ChzTokenStore(application)
    private val checks = ChzAuthChecks(application)
    /**
     * Passed straight through from checks rather than copied into ChzAuthState, so it changes
     * whenever checks loads or clears.
     */
    internal val apiCheck: StateFlow<ChzApiCheck?> = checks.state
    private val mutableState = MutableStateFlow(ChzAuthState())
    internal val state: StateFlow<ChzAuthState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                val metadata = withContext(Dispatchers.IO) {
                    val metadata = store.metadata()
                    checks.load(metadata.fingerprint)
                    metadata
                }
                mutableState.value = ChzAuthState(loading = false, hasToken = metadata.hasToken, expireDate = metadata.expireDate, fingerprint = metadata.fingerprint)
            } catch (exception: Exception) {
                // Rethrown so that cancellation when viewModelScope ends does not show up as a
                // storage error.
                if (exception is CancellationException) throw exception
                mutableState.value = ChzAuthState(loading = false, storageError = true, error = "Не удалось прочитать защищённое хранилище. Удалите токен и добавьте его заново.")
            }
        }
    }

    fun clearError() {
        // While busy, the error is kept because the running save or delete will set its own
        // result.
        if (!mutableState.value.busy) mutableState.value = mutableState.value.copy(error = null)
    }

    fun saveManual(value: String) = save { chzCredentialFromManual(value) }

    fun saveQr(value: String) = save { chzTokenFromQr(value) }

    private fun save(token: () -> ChzCredential) {
        // Taps that come before init finishes or during a running write are dropped, so only one
        // write is in flight at a time.
        if (mutableState.value.loading || mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                val credential = withContext(Dispatchers.IO) { token() }
                val metadata = withContext(Dispatchers.IO) {
                    store.save(credential)
                    // Metadata is read back from the store after writing, so the expiry and
                    // fingerprint shown come from what was stored, and that fingerprint is passed
                    // to checks.clear.
                    store.metadata().also { saved -> checks.clear(saved.fingerprint) }
                }
                mutableState.value = ChzAuthState(loading = false, hasToken = metadata.hasToken, expireDate = metadata.expireDate, fingerprint = metadata.fingerprint)
            } catch (exception: ChzAuthInputException) {
                mutableState.value = mutableState.value.copy(busy = false, error = exception.message)
            } catch (_: ChzTokenExpiredException) {
                mutableState.value = mutableState.value.copy(busy = false, error = "Токен истёк. Повторите авторизацию через vendor.example/auth.")
            } catch (exception: Exception) {
                // The two specific catches must stay above this one, or their messages would be
                // replaced by this generic one.
                if (exception is CancellationException) throw exception
                mutableState.value = mutableState.value.copy(busy = false, error = "Не удалось сохранить токен в защищённом хранилище.")
            }
        }
    }

    fun deleteToken() {
        if (mutableState.value.loading || mutableState.value.busy) return
        mutableState.value = mutableState.value.copy(busy = true, error = null)
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    store.delete()
                    checks.clear()
                }
                // Success resets the state to the defaults with loading=false, so no token is
                // shown.
                mutableState.value = ChzAuthState(loading = false)
            } catch (exception: Exception) {
                if (exception is CancellationException) throw exception
                mutableState.value = mutableState.value.copy(busy = false, error = "Не удалось удалить токен. Повторите попытку.")
            }
        }
    }
}
