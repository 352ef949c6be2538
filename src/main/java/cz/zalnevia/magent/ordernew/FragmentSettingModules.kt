/*
 * Builds the settings screen as an icon menu whose entries each open another module through that
 * module's ModuleConfig. The module array is passed once to the FragmentIconMenu constructor. The
 * companion exposes this screen's own config so it can be registered like the other modules.
 */
package cz.zalnevia.magent.ordernew

import cz.zalnevia.magent.R
import cz.zalnevia.magent.activity.ModuleConfig
import cz.zalnevia.magent.client.FragmentClientGroups
import cz.zalnevia.magent.fragment.FragmentIconMenu
import cz.zalnevia.magent.fragment.FragmentListIconBase
import cz.zalnevia.magent.ordertype.FragmentOrderTypeList
import cz.zalnevia.magent.product.FragmentProductGroups
import cz.zalnevia.magent.product.FragmentProductListingDetail
import cz.zalnevia.magent.visit.FragmentVisitSettings

/**
 * Each Module pairs an icon and a caption with the target config. Entries appear in array order,
 * and several of them share the same icon.
 */
class FragmentSettingModules : FragmentIconMenu(arrayOf(
    FragmentListIconBase.Module(R.drawable.product_group,    "Skupiny produktů",    FragmentProductGroups.productGroupsSettings),
    FragmentListIconBase.Module(R.drawable.product_group,    "Globální listing",    FragmentProductListingDetail.productListingSettings),
    FragmentListIconBase.Module(R.drawable.client,           "Skupiny zákazníků",   FragmentClientGroups.clientGroupsSettings),
    FragmentListIconBase.Module(R.drawable.order,            "Typy Dokladů",        FragmentOrderTypeList.orderTypeSettings),
    FragmentListIconBase.Module(R.drawable.order,            "Typy Plateb",         FragmentPaymentTypeList.paymentTypeSettings),
    FragmentListIconBase.Module(R.drawable.order,            "Typy Doručení",       FragmentDeliveryTypeList.deliveryTypeSettings),
    FragmentListIconBase.Module(R.drawable.visit,            "Nastavení návštěv",   FragmentVisitSettings.visitSettings),
)) {
    override var mTitle = "Nastavení číselníků"
    companion object {
        /**
         * Only this config passes ordering = 200; paymentTypeSettings uses the ModuleConfig
         * default.
         */
        val settingsConfig = ModuleConfig(FragmentSettingModules::class.java, ordering = 200)
    }
}
