-- Schema of the sync server stand-in: the tables the app (mAgent) reads and writes, as the full download
-- ships them in data.sqlite. Every synced table: sqlite_rowid first, ROWID (GUID, unique), business columns,
-- sync columns (SYNCSTAT N/C/S, ROWSTAT, AID agenda, UID user, DC created, DM modified).
-- Only tables listed in tblTables are shipped (seed.sql lists them all, with their Nickname: the code looks up
-- CLI, PROD, VIST and RES for user fields, ORDR for the tblIDGenerator counters of orders, CLPL, CRNC and CURR
-- as the app registers them). One statement per table; the server splits this file on ';' at line end.
-- Left to the app itself (it creates them on open, Config.createAppTables / SQLiteSync.createTriggers):
-- tblObjects, tblEet, tblEetResponse, tblReport, tblLabelPrint, tblAccount, tblBasket; collation columns _col_*.

create table tblTables (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  Nickname varchar(30), Name varchar(30), Aging int, InitSyncStat char(1), Replace bit, Export bit, Clear bit, Import bit,
  SYNCSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblUser: agents; login compares MD5(password) with Password, Privilegia S=su A=admin else user
create table tblUser (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  UserUID char(6) not null, UserAID char(6) not null, IDCCenter char(15), Name varchar(64), FirstName varchar(32),
  LastName varchar(32), Password char(32), Privilegia char(10), Type char(1), IDParent char(6), Area varchar(32),
  MaxDiscount int, Phone varchar(32), Mobile varchar(32), EMail varchar(64), BirthDate datetime, HasPDA bit,
  Street varchar(64), City varchar(64), ZIP char(10), Country varchar(32), GPS_LAT int, GPS_LON int,
  Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblCostCenter (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDCCenter char(15) not null, Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblSettings: settings the code reads via data/Settings, data/Options, settings/DaoSettings (AID '*' or agenda, UserUID null or user)
create table tblSettings (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  KeyName varchar(128) not null, UserUID char(6), Value varchar(255), LongValue text,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblIDGenerator: counters of #N templates: TableName = tblTables.Nickname, Template = text built before #N plus the rest, e.g. OB26#N4
create table tblIDGenerator (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  TableName char(10) not null, Template varchar(32) not null, LastID int,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblDeviceLog: the app's error log (core/LOG.put), uploaded with the other changes
create table tblDeviceLog (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  Level int, Module varchar(128), Message varchar(255), Description text,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVat (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVAT char(2) not null, PercentVAT money, Comment varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductGroup1 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value varchar(32),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductGroup2 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value varchar(32),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductGroup3 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value varchar(32),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductGroup4 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value varchar(32),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProduct (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDProduct char(30) not null, Code varchar(32), Name varchar(100), Nickname varchar(32), IDUnit char(8),
  IDVAT char(2), Flags char(10), Group1 char(15), Group2 char(15), Group3 char(15), Group4 char(15),
  Packaging char(8), Packaging2 char(8), Packaging3 char(8), Packaging4 char(8), PcsPerOrder numeric(10,3),
  PcsPerUnit numeric(10,3), PcsPerUnit2 numeric(10,3), PcsPerUnit3 numeric(10,3), PcsPerUnit4 numeric(10,3),
  WeightPerUnit numeric(10,3), AddOrderPcs numeric(10,3), RoundPcs numeric(10,3), NoDiscount bit, PriceListOnly bit,
  EUPrice money, MinPrice money, DateStart datetime, DateEnd datetime, Cargo1 char(32), Cargo2 char(32),
  Cargo3 char(32), Cargo4 char(32), Cargo5 char(32), Picture varchar(128), Comment varchar(1000),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblBarCode (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDProduct char(30) not null, Code varchar(32) not null, Pcs numeric(10,3), Packaging char(8),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductSet (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDSet char(30) not null, IDProduct char(30) not null, Pcs numeric(10,3), Flags char(4), Packaging char(8),
  PriceCoefficient numeric(5,2),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductList (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDClient char(30) not null, IDProduct char(30) not null, Number int, Coefficient numeric(5,2),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table extProduct (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  RecordID char(30) not null, IDField char(15) not null, Data varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblClientType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblClientCategory (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblClientGroup1 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblClientGroup2 (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblRegion (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDRegion char(15) not null, Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblClient: AddressType D = delivery, F = billing; GPS in microdegrees
create table tblClient (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDClient char(30) not null, IDParent char(30), AddressType char(1), Type char(15), Category char(15),
  Group1 char(15), Group2 char(15), State char(1), Flags char(10), Name varchar(100), Name2 varchar(100),
  Name3 varchar(100), Street varchar(64), City varchar(64), ZIP char(10), Country varchar(32), IDRegion char(15),
  ICO char(15), DIC char(15), ICDPH char(15), Tel varchar(32), MobileTel varchar(32), Fax varchar(32),
  Email varchar(64), WWW varchar(64), ContactPerson varchar(64), OpenHours varchar(64), BankID char(10),
  BankName varchar(64), Account varchar(32), IBAN varchar(34), SWIFT varchar(11), IDPriceList char(15),
  IDDiscount char(15), IDPaymentType char(15), IDDeliveryType char(15), IDDistrType char(15), DefOrderType char(15),
  OrderDueDays int, DeliveryDays int, ProductList bit, GlobalList bit, Credit money, CreditActive bit, Blocked bit,
  NotPaying bit, StockBlocked bit, MaxDiscount money, ParentName varchar(100), ParentStreet varchar(64),
  ParentCity varchar(64), ParentZIP char(10), IDClientTransfer char(30), ClientMRDRCode varchar(32), GPS_LAT int,
  GPS_LON int, Comment varchar(1000),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table extClient (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  RecordID char(30) not null, IDField char(15) not null, Data varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblUserFieldDef (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  TblNickname char(10) not null, IDKey varchar(15), IDField char(15) not null, Number int, Name varchar(64),
  Flags char(10), DefValue varchar(255), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblPriceList: IDType P = price list, D = discount, A = action, U = client action
create table tblPriceList (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPriceList char(15) not null, IDType char(1) not null, IDPriceListBase char(15), Coefficient numeric(10,4),
  Offset money, IDCurrency char(3), DateStart datetime, DateEnd datetime, Name varchar(64), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPriceListDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPriceList char(15) not null, IDProduct char(30) not null, IDItem char(32), PriceUnit money, InclVAT bit,
  IDVAT int, IDPriceListPackage char(15), IDProductBonus char(30), BonusPcs numeric(10,3), BonusMul numeric(10,3),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPriceListDiscount (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPriceList char(15) not null, IDProduct char(30) not null, IDItem char(32), PriceUnit money, Pcs1 numeric(10,3),
  Price1 money, Coefficient1 numeric(10,4), Offset1 money, Pcs2 numeric(10,3), Price2 money,
  Coefficient2 numeric(10,4), Offset2 money, Pcs3 numeric(10,3), Price3 money, Coefficient3 numeric(10,4),
  Offset3 money, Pcs4 numeric(10,3), Price4 money, Coefficient4 numeric(10,4), Offset4 money, Pcs5 numeric(10,3),
  Price5 money, Coefficient5 numeric(10,4), Offset5 money, Pcs6 numeric(10,3), Price6 money,
  Coefficient6 numeric(10,4), Offset6 money, Pcs7 numeric(10,3), Price7 money, Coefficient7 numeric(10,4),
  Offset7 money, Pcs8 numeric(10,3), Price8 money, Coefficient8 numeric(10,4), Offset8 money, Pcs9 numeric(10,3),
  Price9 money, Coefficient9 numeric(10,4), Offset9 money,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblClientPriceList (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDType char(1) not null, IDClient char(30) not null, IDPriceList char(15) not null, IDPriceListBase char(15),
  DateStart smalldatetime, DateEnd smalldatetime,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblCurrency (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IdCurrency char(3) not null, Name varchar(32), Country varchar(32),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblCurrencyRate (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IdBank char(8) not null, IdCurrency char(3) not null, Amount decimal(8,0) not null, Rate decimal(20,14) not null,
  IdType varchar(16), RateOrder int not null, RateDate smalldatetime not null,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblOrderType: Options: 1st char cash N/I/O, 2nd stock N/I/O/M/F/V, rest option letters; Comment holds the IDOrder template
create table tblOrderType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDOrderType char(15) not null, Name varchar(64), Options char(32), Comment varchar(32), IDStock char(15),
  StockType char(1), IDPriceList char(15), IDDiscount char(15), IDDeliveryType char(15), IDPaymentType char(15),
  IDDistrType char(15), IDSupplier char(30), IDAddressType char(15), IDClientType char(15),
  IDClientCategory char(15), VATDatePrevMonth int, VATDateLock int, TotalMin money, TotalMinInclVAT bit,
  TotalMinAction char(1), TotalMax money, TotalMaxInclVAT bit, TotalMaxAction char(1), Signature int,
  RoundParams char(6), RoundItemUnit money, RoundItemBase money, RoundItemVAT money, RoundSumBase money,
  RoundSumVAT money, RoundSumTotal money,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblPaymentType: Flags: C = cash, E = EET, F = fiscal
create table tblPaymentType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPaymentType char(15) not null, Name varchar(64), Priority int, Flags char(10), DueDays int, IDCurrency char(3),
  Discount1 money, InclVAT1 bit, Total1 money, Discount2 money, InclVAT2 bit, Total2 money, Discount3 money,
  InclVAT3 bit, Total3 money, Discount4 money, InclVAT4 bit, Total4 money, AddDiscount bit, RoundParams char(6),
  RoundItemUnit money, RoundItemBase money, RoundItemVAT money, RoundSumBase money, RoundSumVAT money,
  RoundSumTotal money,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblDeliveryType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDDeliveryType char(15) not null, Name varchar(64), Price money, IDVAT char(2), InclVAT bit, FreeTotal money,
  FreeInclVAT bit, Coefficient numeric(10,4),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblDistrType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDDistrType char(15) not null, Name varchar(64), Price money, IDVAT char(2), InclVAT bit, FreeTotal money,
  FreeInclVAT bit, Coefficient numeric(10,4),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblStock: Type S main, L mobile (the agent's van), G commission (IDDoc = client), R reclaims, P POS, E external
create table tblStock (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDStock char(15) not null, Name varchar(64), Type char(1), IDDoc char(30), Label varchar(64), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblStockDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDStock char(15) not null, IDProduct char(30) not null, StockPcs numeric(10,3), Blocked numeric(10,3),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblStockItem (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDStock char(15) not null, IDProduct char(30) not null, IDItem char(32) not null, Expiration datetime,
  StockPcs numeric(10,3), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblStockIO (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDDoc char(15) not null, IDStock char(15) not null, Type char(1), Date datetime, State char(1), Flags char(10),
  Label varchar(64), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblStockIODetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDDoc char(15) not null, IDStock char(15), IDProduct char(30) not null, StockPcs numeric(10,3),
  ReqPcs numeric(10,3), OldStockPcs numeric(10,3),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblStockIOItem (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDDoc char(15) not null, IDStock char(15), IDProduct char(30) not null, IDItem char(32), Expiration datetime,
  StockPcs numeric(10,3), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblOrder: ROWSTAT B = closed, S = cancelled
create table tblOrder (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDOrder char(15) not null, IDOrderType char(15), IDClient char(30), IDParent char(30), IDClientTransfer char(30),
  IDOrderTransfer char(15), IDReference char(15), IDVisit uniqueidentifier, IDCCenter char(15), IDPriceList char(15),
  IDDiscount char(15), IDPaymentType char(15), IDDeliveryType char(15), IDDistrType char(15), IDStock char(15),
  IDStockDest char(15), IDStockDoc char(15), IDCurrency char(3), IssueDate datetime, DeliveryDate datetime,
  DueDate datetime, VATDate smalldatetime, PriceDate datetime, PaymentDiscount money, BaseVAT0 money, BaseVAT1 money,
  BaseVAT2 money, BaseVAT3 money, TotalVAT0 money, TotalVAT1 money, TotalVAT2 money, TotalVAT3 money,
  TotalDetail money, TotalVATDetail money, TotalDiscount money, TotalAction money, TotalRounding money,
  TotalWeight numeric(10,3), DeliveryBase money, DeliveryVAT money, DeliveryIDVat char(2), DistrBase money,
  DistrVAT money, DistrIDVat char(2), Replicated bit, Comment varchar(1000),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblOrderDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDOrder char(15) not null, IDClient char(30), IDProduct char(30) not null, Line decimal(4,0), IDType char(1),
  OrderPcs numeric(10,3), DeliveredPcs numeric(10,3), CargoPcs numeric(10,3), TransferPcs numeric(10,3),
  UnitPrice money, ActionPrice money, PLDiscount money, IDDiscount char(15), IDAction char(15), TotalDiscount money,
  TotalAction money, IDVAT char(2), BaseVoVAT money, TotalVAT money, InclVAT bit, IDProductBonus char(30),
  BonusPcs numeric(10,3), Packaging char(8), NoDiscount bit, PriceListOnly bit, IDRelated uniqueidentifier,
  RelatedPcs numeric(10,3), IDItem char(32), Expiration datetime, IDClientTransfer char(30), IDReference char(15),
  Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblOrderDetailItem (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDOrder char(15) not null, IDProduct char(30) not null, IDItem char(32), Expiration datetime, Count numeric(10,3),
  Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblOrderProposal (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDClient char(30) not null, IDProduct char(30) not null, IDGroup char(15), Line decimal(4,0),
  OrderPcs numeric(10,3), UnitPrice money, IDDiscount char(15), InclVAT bit, Packaging char(8), IDItem char(32),
  Expiration datetime, Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblReceivable (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDOrder char(15) not null, IDClient char(30), IDCurrency char(3), DateIssue datetime, DateDue datetime,
  Total money, NotPayed money,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblCash (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDCash char(15) not null, IDCurrency char(3), Name varchar(64), Credit money, Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblCashDetail: IO I = receipt, O = expense; ROWSTAT B = closed, S = cancelled
create table tblCashDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDCash char(15) not null, IDDoc char(20) not null, IO char(1), Type char(2), Date datetime, IssueDate datetime,
  IDClient char(30), IDClientT varchar(100), IDOrder char(15), IDOrderType char(15), IDPaymentType char(15),
  IDCurrency char(3), Reference char(20), Purpose varchar(100), Amount money, Balance money, BaseVAT1 money,
  BaseVAT2 money, BaseVAT3 money, TotalVAT1 money, TotalVAT2 money, TotalVAT3 money, TotalRounding money,
  Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

-- tblClosure: day closures, IDType MA/KD/DU/PU/KU (closure/DaoClosure)
create table tblClosure (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDType char(2), StartDate datetime, ClosureDate datetime, Esc varchar(255), Error varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblActivityType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblActivity (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisit uniqueidentifier, IDClient char(30), IDProduct char(30), IDType char(15), CreatedDate datetime,
  DueDate datetime, ValidUntil datetime, ReminderDate datetime, Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitType (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisitType char(10) not null, Name varchar(64), UserFields bit, Orders bit, Receivables bit, Reclaims bit,
  Activity bit, History bit, ClientComment bit, Rating bit, VisitPerson bit, UserFieldsVisit bit, Photo bit,
  Delivery bit,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitRating (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value int,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitState (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDGroup char(15) not null, IDParent char(15), Name varchar(64), Value int,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisit (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDClient char(30), IDParent char(30), IDVisitType char(10), IDVisitPlanCalendar uniqueidentifier,
  IDRating char(15), IDState char(15), StateComment varchar(255), Restriction char(10), DateStart datetime,
  DateEnd datetime, IssueDate datetime, TotalVoVAT money, TotalVAT money, TotalDiscount money, GPS_LAT int,
  GPS_LON int, Comment varchar(1000),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitPerson (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisit uniqueidentifier, Name varchar(64), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitPlan (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  Name varchar(64), Description varchar(255), Type char(1), Start datetime, RPattern varchar(32),
  ROptions varchar(32), UserUID char(6),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitPlanDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisitPlan uniqueidentifier not null, IDClient char(30) not null, OrderNr int, IDVisitType char(10),
  UserUID char(6), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblVisitPlanCalendar (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  Date datetime not null, IDVisitPlan uniqueidentifier, IDClient char(30), IDVisitType char(10), UserUID char(6),
  Restriction char(10), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblMarketingResearch (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDResearch char(15) not null, Name varchar(64), DateStart datetime, DateEnd datetime, Status char(1),
  IDVisitType char(10), HideQuestionaire bit, QuestionTabName varchar(32), Pcs1Name varchar(32),
  Pcs2Name varchar(32), Pcs3Name varchar(32), Pcs4Name varchar(32), PriceMask char(10), StockMask char(10),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblMarketingDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDResearch char(15) not null, IDType char(1) not null, IDProductOrQuestion char(30) not null, Number int,
  PriceMask char(10), StockMask char(10),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblMarketingClient (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDResearch char(15) not null, IDClient char(30) not null, Type char(1),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblProductMarketing (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDProductMarketing char(30) not null, Name varchar(100), IDManufacturer char(15), Group1 char(15), Group2 char(15),
  PriceMask char(10), StockMask char(10),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblResearch (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisit uniqueidentifier, IDResearch char(15), IDClient char(30), IDProductMarketing char(30), Found bit,
  Action bit, DisplayPrice money, FacesPcs numeric(10,3), Pcs1 numeric(10,3), Pcs2 numeric(10,3), Pcs3 numeric(10,3),
  Pcs4 numeric(10,3), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblQuestion (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDQuestion char(15) not null, Name varchar(255), Flags char(10), DefValue varchar(255), Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblQuestionSel (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDQuestion char(15) not null, IDItem char(15) not null, Name varchar(100), Flags char(2),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblQuestionaire (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisit uniqueidentifier, IDResearch char(15), IDClient char(30), IDQuestion char(15), IDType char(1),
  Data varchar(1000),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table extResearch (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  RecordID char(30) not null, IDField char(15) not null, Data varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table extVisit (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  RecordID char(40) not null, IDField char(15) not null, Data varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table extOrder (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  RecordID char(30) not null, IDField char(15) not null, Data varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPhoto (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDVisit uniqueidentifier, IDClient char(30), IDResearch char(32), IDType char(8), Name varchar(128),
  Comment varchar(255),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPromo (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPromo char(15) not null, Name varchar(64), DateStart datetime, DateEnd datetime, DisplayDate datetime,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPromoDetail (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPromo char(15) not null, IDProduct char(30) not null, Required bit,
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);

create table tblPromoClient (sqlite_rowid integer primary key autoincrement not null, ROWID uniqueidentifier unique,
  IDPromo char(15) not null, IDClient char(30) not null, Type char(1),
  SYNCSTAT char(1) default 'N', ROWSTAT char(1) default 'N', AID char(6), UID char(6), DC datetime, DM datetime);
