/*
 * Client record editor. The companion helpers start it through ActivityFragmentHost, passing the
 * row id either in a Bundle or directly. DS loads that single tblClient row as a DaoClient. Once
 * the DAO is present, onAddTabs builds eight tabs that share mArgs, and updateUI fills the header
 * from the same DAO. Each tab except the comment and map tabs is a FragmentDetailLayout driven by
 * a field description string, with ';' between entries and ':' between parts.
 */
package cz.zalnevia.magent.client

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import cz.zalnevia.magent.isnull
import cz.zalnevia.magent.activity.ActivityFragmentHost
import cz.zalnevia.magent.core.Str
import cz.zalnevia.magent.data.Settings
import cz.zalnevia.magent.fragment.FragmentComment
import cz.zalnevia.magent.fragment.FragmentDetailLayout
import cz.zalnevia.magent.fragment.FragmentViewPager
import cz.zalnevia.magent.maps.FragmentDetailMap
import cz.zalnevia.magent.sql.MADataSet
import cz.zalnevia.magent.sql.MAQueryController

/**
 * Zobrazuje editor záznamu tblClient rozdělený do záložek
 */
class FragmentClientEdit : FragmentViewPager.ScrollableTabLayout<FragmentClientEdit.DS>() {

	companion object {

		/**
		 * Opens client editor for a client with [sqlid]. If [newRecord] is set, editor is in edit mode too.
		 */
		fun open(activity: AppCompatActivity, sqlid: Long, newRecord: Boolean) = ActivityFragmentHost.startActivity(activity, FragmentClientEdit::class.java, Bundle().also {
			// The row id goes under "sqlite_rowid"; without newRecord the bundle carries only this
			// key, so the editor opens without edit mode.
			it.putLong("sqlite_rowid", sqlid)
			// For a new record both "edit_mode" and "editable" are set to true, so the editor
			// starts ready for input.
			if (newRecord) {
				it.putBoolean("edit_mode", true)
				it.putBoolean("editable", true)
			}
		}
		)

		/**
		 * Opens a client editor for the client with [idClient], if such a client exists
		 */
		fun startActivity(activity: AppCompatActivity, idClient: String) {
			(DaoClient.forIdClient(idClient))?.let {
				// Only the row id mSqlid of the found client is passed. If forIdClient returns
				// null, nothing is started.
				ActivityFragmentHost.startActivity(activity, FragmentClientEdit::class.java, it.mSqlid)
			}
		}

		/**
		 * Builds the option list for the "Stav" list in FragmentClassification from the setting,
		 * which holds name;code pairs. The built-in default applies when the setting is unset.
		 */
		fun getClientStates() : String {
			val value = Settings.getString("Forms\\form_client_detail\\State")
			val sets = if (value.isnull()) "Aktivní;A;Blokovaný;B;Nový;N;Nevyhodnocovat;X;" else value!!
			// The setting ends with ';', which leaves a trailing empty item; it is dropped so the
			// pairs line up.
			var split = sets.split(";").dropLastWhile{it.isEmpty()}.toTypedArray()
			var res = ""
			// Položky jsou dvojice "název;kód", výsledek je "kód název" oddělený čárkami
			for (i in split.indices step 2) {
				// The code comes first, then the name. For example "Aktivní;A;Blokovaný;B;" gives
				// "A Aktivní,B Blokovaný", the same shape as the inline "D Dodací,F Fakturační"
				// options.
				res += (if (res.isNotEmpty()) "," else "") + split[i+1] + " " + split[i]
			}
			return res
		}


	}


	/**
	 * Two option keys are joined with ';': the clientOptions constant and the form's settings
	 * path.
	 */
	override var mFormOptionsKey: String? = "$clientOptions;Forms\\form_client_detail\\Options"

	override var mDataClass: Class<DS>? = DS::class.java



	//region ---------------------------------------------------------------------------------------- /// Dataset
	/**
	 * Specializovaný [MADataSet] pozůstávající z jednoho záznamu (entity) [DaoClient]
	 */
	class DS : MADataSet<DaoClient>() {
		/**
		 * The dataset reads and writes the tblClient table, mapping its row to DaoClient.
		 */
		override var mTable = "tblClient"
		override val mDaoClass = DaoClient::class.java
	}
	//endregion


	//region ---------------------------------------------------------------------------------------- /// Events
	override fun updateUI(enabled: Boolean) {
		// Naplnit záhlaví "Název klienta" a "Ulice Město PSČ"
		mTitle = mData.getDao()?.mName
		val dao = mData.getDao()
		// An existing client shows its street, city and ZIP joined by spaces. A missing or not yet
		// stored DAO shows the prompt to enter a new customer.
		mSubTitle = if (dao != null && dao.exists) Str.concat(" ", dao.mStreet, dao.mCity, dao.mZIP) else "Zadejte nového zákazníka"

		super.updateUI(enabled)
	}


	override fun onAddTabs() {
		// Tabs are added only when the DAO has loaded; with a null DAO the pager gets no tabs.
		mData.getDao()?.let {
			mAdapter.setTabs(arrayListOf(
				TabInfo("Adresa", FragmentAdress::class.java, mArgs),
				TabInfo("Klasifikace", FragmentClassification::class.java, mArgs),
				TabInfo("Kontakt", FragmentContact::class.java, mArgs),
				TabInfo("Organizace", FragmentOrganization::class.java, mArgs),
				TabInfo("Fakturace", FragmentInvoice::class.java, mArgs),
				TabInfo("Provozní doba", FragmentWorkingHours::class.java, mArgs),
				TabInfo("Poznámka", FragmentComment::class.java, mArgs),
				TabInfo("Mapa", FragmentDetailMap::class.java,
					MAQueryController.argsWithStaticFilter(mArgs, " AND c.IDClient='${it.mIDClient?.replace("'", "''")}'")
				)
			))
		}
	}
	//endregion







	//region ---------------------------------------------------------------------------------------- /// Definice formuláře
	class FragmentAdress : FragmentDetailLayout<FragmentClientDetail.DS>("edit:ID:IDClient;listf:Typ:AddressType:TypAdresy:D Dodací,F Fakturační;edit:Název:Name::lines 2;edit:Dodatek:Name2::lines 2;edit:Ulice:Street;edit:Město:City;edit:PSČ:ZIP;list:Okres:IDRegion:Okres:select IDRegion as _id,Name from tblRegion;edit:Země:Country;edit:IČO:ICO;edit:DIČ:DIC;edit:IČ DPH:ICDPH;")
	/**
	 * The "Stav" options are produced by calling getClientStates() each time this tab class is
	 * constructed, so a changed setting takes effect on the next instance.
	 */
	class FragmentClassification : FragmentDetailLayout<FragmentClientDetail.DS>("list:Skupina1:Group1:Skupina 1:select IDGroup as _id,Name from tblClientGroup1;list:Skupina2:Group2:Skupina 2:select IDGroup as _id,Name from tblClientGroup2;list:Kategorie:Category:Kategorie:select IDGroup as _id,Name from tblClientCategory;list:Typ:Type:Typ:select IDGroup as _id,Name from tblClientType;listf:Stav:State:Stav zákazníka:${getClientStates()};check:Neplatič:NotPaying;check:Blokován:Blocked;check:Rezervace:StockBlocked;check:Prodejní listing:ProductList;check:Globální listing:GlobalList;")
	class FragmentContact : FragmentDetailLayout<FragmentClientDetail.DS>("edit:K.Osoba:ContactPerson;edit:Mobil:MobileTel;edit:Telefon:Tel;edit:Fax:Fax;edit:E-Mail:Email;edit:WWW:WWW;")
	/**
	 * The parent is chosen by lookup, and its name is read by IDClient through the '?' parameter.
	 */
	class FragmentOrganization : FragmentDetailLayout<FragmentClientDetail.DS>("chklookupn:ID:IDParent:Vyberte zákazníka:select Name as Name from tblClient where IDClient=?:ClientListAll;edit:Organizace:ParentName;edit:Dodatek:Name3;edit:Ulice:ParentStreet;edit:Město:ParentCity;edit:PSČ:ParentZIP;")
	/**
	 * This description is joined from several literals. The discount list adds a "(žádný)" row
	 * with a null id and coefficient 0, and the whole list is ordered by Coefficient.
	 */
	class FragmentInvoice : FragmentDetailLayout<FragmentClientDetail.DS>("list:Ceník:IDPriceList:Vyberte ceník:select IDPriceList as _id, Name from tblPriceList where IDType in ('P','U');" +
			"list_IDDiscount:Sleva:IDDiscount:Vyberte slevu:select IDPriceList as _id, Name, Coefficient from tblPriceList where IDType='D' union select null as _id, '(žádný)' as Name, 0 ORDER BY Coefficient;" +
			"list:Platba:IDPaymentType:Vyberte slevu:select IDPaymentType as _id, Name from tblPaymentType;" +
			"edit:Splatnost:OrderDueDays;" +
			"list:Doprava:IDDeliveryType:Doprava:select IDDeliveryType as _id, Name from tblDeliveryType;" +
			"edit:Dodací lhůta:DeliveryDays;" +
			"list:Distribuce:IDDistrType:Distribuce:select IDDistrType as _id, Name from tblDistrType;" +
			"edit:Účet:Account;" +
			"edit:Kód Banky:BankID;" +
			"chklookup:Transfer:IDClientTransfer:Vyberte zákazníka:SELECT Name AS Name FROM tblClient WHERE IDClient=?:ClientListAll;"
	)
	/**
	 * All six fields edit one OpenHours column, picking its parts 0 to 5 by the @ index.
	 */
	class FragmentWorkingHours : FragmentDetailLayout<FragmentClientDetail.DS>("edit:Pondělí:OpenHours@0;edit:Úterý:OpenHours@1;edit:Středa:OpenHours@2;edit:Čtvrtek:OpenHours@3;edit:Pátek:OpenHours@4;edit:Závoz:OpenHours@5;")
	//endregion

}
