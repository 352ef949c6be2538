/*
 * Shows a settings screen as an icon menu of seven entries. Each entry pairs a drawable and a
 * label with another fragment's settings configuration. The array order passed to FragmentIconMenu
 * is the order the modules are declared.
 */
package cz.zalnevia.magent.order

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
 * Several entries share a drawable, so only the label and the settings config tell them apart.
 */
class FragmentSettingModules : FragmentIconMenu(arrayOf(
        FragmentListIconBase.Module(R.drawable.product_group       ,"Skupiny produktů"       ,FragmentProductGroups.productGroupsSettings),
        FragmentListIconBase.Module(R.drawable.product_group       ,"Globální listing"       ,FragmentProductListingDetail.productListingSettings),
        FragmentListIconBase.Module(R.drawable.client              ,"Skupiny zákazníků"      ,FragmentClientGroups.clientGroupsSettings),
        FragmentListIconBase.Module(R.drawable.order               ,"Typy Dokladů"           ,FragmentOrderTypeList.orderTypeSettings),
        FragmentListIconBase.Module(R.drawable.order               ,"Typy Plateb"            ,FragmentPaymentTypeList.paymentTypeSettings),
        FragmentListIconBase.Module(R.drawable.order               ,"Typy Doručení"          ,FragmentDeliveryTypeList.deliveryTypeSettings),
        FragmentListIconBase.Module(R.drawable.visit               ,"Nastavení návštěv"      ,FragmentVisitSettings.visitSettings)
    )) {

    override var mTitle: String? = "Nastavení číselníků"

    companion object {
        /**
         * Exposes this screen as a module config with defPriority 200, so it can be registered the
         * same way as the configs it lists.
         */
        val settingsConfig = ModuleConfig(FragmentSettingModules::class.java,defPriority = 200)
    }
}
