/*
 * Builds a three-tab editor (Detail, Platba, Zboží) for one tblOrderType row, with each tab page
 * laid out from a descriptor string passed to FragmentDetailLayout. Descriptor entries are
 * separated by semicolons and their fields by colons. The nested DS data set binds DaoOrderType to
 * the table and is the type parameter shared by the host and every page.
 */
package cz.zalnevia.magent.ordertype

import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.order.DaoOrderType
import cz.zalnevia.magent.sql.MADataSet

class FragmentOrderType : FragmentViewPager.ScrollableTabLayout<FragmentOrderType.DS>() {
	/**
	 * DS ties DaoOrderType to tblOrderType, and mDataClass hands that data set class to the tab
	 * host.
	 */
	class DS : MADataSet<DaoOrderType>() { override val mDaoClass = DaoOrderType::class.java; override var mTable = "tblOrderType" }
	override var mDataClass: Class<DS>? = DS::class.java
	/**
	 * The list order is the on-screen tab order, and every page receives the same mArgs, so all
	 * three tabs work on the same record.
	 */
	override fun onAddTabs() = mAdapter.setTabs(arrayListOf(
		FragmentViewPager.TabInfo("Detail", FragmentDetail::class.java, mArgs),
		FragmentViewPager.TabInfo("Platba", FragmentPayment::class.java, mArgs),
		FragmentViewPager.TabInfo("Zboží", FragmentStock::class.java, mArgs)
	))
	/**
	 * Each check entry ends with a single letter after an empty field; T and t, and p and P
	 * elsewhere, appear as separate entries, so the letters must be kept distinct by case.
	 */
	class FragmentPayment : FragmentDetailLayout<DS>(
		"list:Typ platby:IDPriceList:V4yberte ceník:select IDPriceList as _id,Name as Name from tblPriceList where IDType in ('P','U');" +
		"check:Povolit ruční zadání ceny:Options::Q;" +
		"check:Aplikovat akce na ceny:Options::A;" +
		"check:Datum splatnosti podle data dodání:Options::T;" +
		"check:Zakázat změnu způsobu platby:Options::p;" +
		"check:Zakázat změnu typu distribuce:Options::s;" +
		"check:Neúčtovat distribuční poplatek:Options::t;" +
		"check:Nezapisovat platby do pokladny:Options::H;" +
		"check:Netisknout ceny na doklad:Options::X;" +
		"check:Netisknout DPH na doklad:Options::V;"
	)
	/**
	 * listf entries give fixed choices inline, each a code and a label separated by a space, with
	 * choices separated by commas; list entries instead take a select that yields _id and Name
	 * columns.
	 */
	class FragmentStock : FragmentDetailLayout<DS>(
		"list:Sklad:IDStock:V5yberte sklad:select IDStock as _id, coalesce(Label||' ','')||coalesce(Comment,'') as Name from tblStock;" +
		"listf:Typ Skladu:StockType:V6yberte typ skladu:S Hlavní sklad,L Mobilní sklad,G Komisní sklad,R Reklamace,P POS materiály,E Externí sklad;" +
		"check:Dodané kusy odpovídají objednaným:Options::E;" +
		"check:Kontrolovat limit skladu:Options::M;" +
		"check:Povolit přečerpání skladu:Options::R;" +
		"check:Odstranit nulové položky ze skladu:Options::Z;" +
		"check:Povolit zboží před platností:Options::v;" +
		"check:Povolit zboží po platnosti:Options::u;" +
		"check:Nezahrnout služby do výběru:Options::C;"
	)
	class FragmentLimits : FragmentDetailLayout<DS>("")
	class FragmentOther : FragmentDetailLayout<DS>("")
	/**
	 * Detail edits the same IDPriceList, IDStock and StockType columns as the Platba and Zboží
	 * tabs. Signature is offered as the codes 0, 1 and 2.
	 */
	class FragmentDetail : FragmentDetailLayout<DS>(
		"edit:Typ dokladu:IDOrderType;" +
		"edit:Číselná řada:Comment;" +
		"check:Jen pro čtení:Options::J;" +
		"listf:Vyžadovat podpis zákazníka:Signature:0 Nevyžadovat,1 Volitelně,2 Vyžadovat;" +
		"list:Typ platby:IDPriceList:V1yberte ceník:select IDPriceList as _id,Name as Name from tblPriceList where IDType in ('P','U');" +
		"list:Sklad:IDStock:V2yberte sklad:select IDStock as _id, coalesce(Label||' ','')||coalesce(Comment,'') as Name from tblStock;" +
		"listf:Typ Skladu:StockType:V3yberte typ skladu:S Hlavní sklad,L Mobilní sklad,G Komisní sklad,R Reklamace,P POS materiály,E Externí sklad;"
	)
}
