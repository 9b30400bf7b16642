/*
 * Shows a provider's logo, name and description in a bottom-sheet dialog driven by a Moxy
 * presenter. newInstance stores the caller's bundle as arguments, the presenter reads the provider
 * id from them and pushes showProvider through its view state, and showProvider fills the views of
 * the lazily inflated root. setupDialog installs that same root as the dialog content and closes
 * the dialog on the back key.
 */
package com.caltatia.taxikip.ui.dialog.provider_info

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltatia.taxikip.R
import com.caltatia.taxikip.data.model.shop.Provider
import com.caltatia.taxikip.data.repository.ShopRepository
import com.caltatia.taxikip.data.repository.profile.ProfileRepository
import com.caltatia.taxikip.ui.base.BottomSheetStyledMvpDialog
import com.caltatia.taxikip.ui.view.AspectRatioImageView
import com.caltatia.taxikip.util.GlideApp
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class ProviderInfoDialog : BottomSheetStyledMvpDialog(), ProviderInfoView {

    /**
     * Inflated on first access and then reused, so setupDialog and showProvider work on the same
     * view tree.
     */
    override val root: ViewGroup by lazy {
        (View.inflate(context, R.layout.dialog_provider_info, null) as ViewGroup)
    }

    companion object {
        fun newInstance(bundle: Bundle?): ProviderInfoDialog {
            val dialog = ProviderInfoDialog()
            dialog.arguments = bundle
            return dialog
        }
    }

    val presenter: ProviderInfoPresenter by moxyPresenter {
        // The arguments must hold a string under provider_id; newInstance passes the bundle
        // through without checking it.
        val providerId = requireArguments().getString("provider_id")!!

        ProviderInfoPresenter(
            get<Context>(),
            get<ProfileRepository>(),
            get<ShopRepository>(),
            providerId
        )
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        // Close the dialog when the back key is released
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    dismiss()
                    // Returning true consumes the key release so no other handler acts on it.
                    return true
                }
                return false
            }
        })
    }

    override fun showProvider(provider: Provider) {
        // Glide shows the placeholder until the logo loads from the parsed URI.
        GlideApp.with(requireActivity())
            .load(Uri.parse(provider.logo))
            .placeholder(R.drawable.placeholder_provider)
            .into(root.findViewById<AspectRatioImageView>(R.id.iv_provider_logo))

        root.findViewById<TextView>(R.id.tv_title)
            .text = provider.name
        root.findViewById<TextView>(R.id.tv_description)
            .text = provider.description
    }
}
