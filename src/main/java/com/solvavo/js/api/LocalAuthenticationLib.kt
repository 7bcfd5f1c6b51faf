/*
 * Serves the voltmx.localAuthentication script namespace by sending each method name to one of two
 * biometric backends, BiometricBridge or FingerprintManager. A flag shared by all instances picks
 * the backend. The status and availability checks return data, while authenticate,
 * cancelAuthentication and requestBiometricsEnroll return null.
 */
package com.solvavo.js.api

import app.biometric.BiometricBridge
import app.biometric.FingerprintManager
import com.solvavo.android.KonyApplication
import com.solvavo.libintf.JSLibrary
import com.solvavo.vm.LuaError

class LocalAuthenticationLib : JSLibrary() {
    private val tag = "JSFingerPrintLib"

    companion object {
        /**
         * Held in the companion, so setUseBiometricApi switches the backend for every instance and
         * every later call; it starts out selecting BiometricBridge.
         */
        private var useBiometricApi = true
        @JvmStatic
        fun setUseBiometricApi(useBiometricApi: Boolean) {
            this.useBiometricApi = useBiometricApi
        }
    }

    override fun getNameSpace(): String {
        return "voltmx.localAuthentication"
    }

    override fun execute(methodname: String, params: Array<Any?>): Array<Any?>? {
        KonyApplication.getInstance().log(
            1, tag,
            " ENTER voltmx.localAuthentication.$methodname"
        )
        // An unknown name throws LuaError before the EXIT log is written, so only the ENTER line
        // appears for it.
        val returnval: Array<Any?>?= when (methodname.intern()) {
            "getStatusForAuthenticationMode" -> {
                if(useBiometricApi) {
                    BiometricBridge.getStatusForAuthenticationMode(params)
                } else {
                    FingerprintManager.getStatusForAuthenticationMode(params)
                }
            }
            "authenticate" -> if(useBiometricApi) {
                BiometricBridge.authenticate(params)
                null
            } else {
                FingerprintManager.authenticate(params)
                null
            }
            "cancelAuthentication" -> if(useBiometricApi) {
                BiometricBridge.cancelAuthentication()
                null
            } else {
                FingerprintManager.cancelAuthentication()
                null
            }
            "checkFeatureAvailability" -> if(useBiometricApi) {
                // The availability result is wrapped in a one-element array, whereas
                // getStatusForAuthenticationMode returns the backend's array as it is.
                arrayOf(
                    BiometricBridge.checkFeatureAvailability(
                        params
                    )
                )
            } else {
                arrayOf(
                    FingerprintManager.checkFeatureAvailability(
                        params
                    )
                )
            }
            "requestBiometricsEnroll" -> if(useBiometricApi) {
                BiometricBridge.enrollBiometrics(params)
                null
            }  else {
                // With FingerprintManager selected, no enrollment is requested at all and the call
                // just returns null.
                null
            }
            else -> throw LuaError(0, tag, "Invalid API $methodname")
        }

        //end of match
        KonyApplication.getInstance().log(1, tag, " EXIT voltmx.localAuthentication.")
        return returnval
    }
}
