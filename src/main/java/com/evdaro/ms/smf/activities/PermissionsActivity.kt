/*
 * Checks the permission names passed by the caller, requests only those not yet granted, and
 * returns one result per input name in the original order. Indices of granted names wait in
 * grantedIndices until onRequestPermissionsResult merges them with the answers. It finishes with
 * 101 for a missing or empty list and 102 when all are granted.
 */
package com.evdaro.ms.smf.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

class PermissionsActivity : Activity() {
    /**
     * Indices are added in ascending order, which the index inserts in onRequestPermissionsResult
     * rely on.
     */
    private val grantedIndices = ArrayList<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissionList = intent.getStringArrayListExtra("smf_permission_list")
        if (permissionList == null || permissionList.isEmpty()) {
            setResult(101)
            finish()
        } else {
            val denied = ArrayList<String>(permissionList.size)
            val manager = packageManager
            val packageName = packageName
            run {
                var i = 0
                val len = permissionList.size
                while (i < len) {
                    val permission = permissionList[i]
                    if (manager.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permission)
                    } else {
                        grantedIndices.add(i)
                    }
                    i++
                }
            }
            if (denied.isEmpty()) {
                setResult(102)
                finish()
            } else {
                // Request code 50 ties the answer to this call; onRequestPermissionsResult ignores
                // other codes.
                requestPermissions(denied.toTypedArray(), 50)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == 50) {
            // An interrupted request delivers empty arrays; it finishes as cancelled
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            val allResults = ArrayList<Int>().apply {
                for (r in grantResults) {
                    add(r)
                }
                // Already granted permissions were not requested; report them as granted at their original positions
                for (i in grantedIndices) {
                    // Example: for [A, B, C] with only B granted, A and C are requested, and [rA,
                    // rC] becomes [rA, GRANTED, rC] after inserting at 1; ascending inserts keep
                    // each index in bounds.
                    add(i, PackageManager.PERMISSION_GRANTED)
                }
            }
            setResult(100, Intent().apply {
                putIntegerArrayListExtra("smf_permission_results", allResults)
            })
            finish()
        }
    }
}
