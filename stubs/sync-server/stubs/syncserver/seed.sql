-- Seed data of the sync server stand-in: a small data set for every job of the app.
-- Agent login: user "Jan Novák" (UserUID = UserAID = AG0001, cost centre CC1, plain user), password 1234
-- (tblUser.Password is the lowercase MD5 hex of it). Shared rows have AID '*', the agent's rows AID 'AG0001'.
-- All rows are synced (SYNCSTAT 'S'). Prices are without VAT unless InclVAT = 1. GPS in 1e-5 degrees.
-- Dates are written as of 2026-12-17 (SyncServer.SEED_DAY): the stand-in moves every date by the days from then
-- to the day it builds its database, so their spacing and their distance from today stay as written.

-- tblTables: every table the server ships (Name, Nickname); flags as Tbl.registerTable writes them, except that
-- tblTables itself is not exported (Export 0)
insert into tblTables (ROWID, Name, Nickname, Aging, InitSyncStat, Replace, Export, Clear, Import, SYNCSTAT, AID, UID, DC, DM) values
  ('00000000-0000-4000-8000-000000000001', 'tblTables', 'Tables', -1, 'N', 0, 0, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('3fcb4b70-f79a-4ffc-a71b-9592244ececa', 'tblUser', 'USER', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2a438f2a-3172-4442-bbce-14ab261db1d4', 'tblCostCenter', 'CCNT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e427f474-114d-4fce-bf3f-3f8cfe53b312', 'tblSettings', 'SETT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('23eb7164-3ac5-4727-95d2-5341edc5fe85', 'tblIDGenerator', 'IDGN', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('09c9c31a-e2f9-4909-b4a3-cc3052800e04', 'tblVat', 'VAT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5f0e6b0a-2c1d-4e8f-9a3b-7d6c5e4f3a21', 'tblDeviceLog', 'DLOG', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2cc9d354-d76f-4970-b440-6663d3e1ec74', 'tblProductGroup1', 'PGR1', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('4dfc3c3b-18c1-402b-a946-a04e9ff35ab3', 'tblProductGroup2', 'PGR2', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('89fb1806-dc3f-4287-aa16-2b8dc835698d', 'tblProductGroup3', 'PGR3', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('a5ea88f7-f530-4958-8e82-2f9a9b04393e', 'tblProductGroup4', 'PGR4', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d755df98-8d89-40a3-9903-f4cb5455eb3a', 'tblProduct', 'PROD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('65304a98-4082-47b0-b802-c47fd7a878c1', 'tblBarCode', 'BARC', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9476c36e-9cfc-48d0-b792-5b84ebd65788', 'tblProductSet', 'PSET', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5d5428b3-82da-4138-9b1b-a5b4960e55ce', 'tblProductList', 'PLST', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b8cb8842-070c-48d8-b0aa-eecb8cef8130', 'extProduct', 'EPRD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f49456e1-4fc0-4b38-8408-f08bbb156634', 'tblClientType', 'CLTY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('6c903f6b-e38b-41e7-ae89-e9f2dd288687', 'tblClientCategory', 'CLCA', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5736b6c1-9f34-4fcd-a669-6d1608d5a175', 'tblClientGroup1', 'CLG1', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1ecf2f65-7d21-432c-8e63-bdd32d8a1783', 'tblClientGroup2', 'CLG2', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('602c16df-f600-4415-812e-df7b27ebd003', 'tblRegion', 'REGN', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ad1215bd-52bf-43fb-afe2-9c02a1dade3b', 'tblClient', 'CLI', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2e3e153a-de8d-4e69-a5b0-1fcea82244d1', 'extClient', 'ECLN', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e141d4ad-2c08-4f4b-82c8-298b35c73779', 'tblUserFieldDef', 'UFDF', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('6711600c-a705-4b9d-8512-60fca83e5d8f', 'tblPriceList', 'PRLS', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('3b9cd8e7-d868-46e2-a992-9633dd28e219', 'tblPriceListDetail', 'PRLD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('94e5e19e-8b2a-42bb-90fc-df45e1defb12', 'tblPriceListDiscount', 'PRDS', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e860322f-fc62-416c-89bb-75e420af07e9', 'tblClientPriceList', 'CLPL', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('fb8d1495-76e4-41bc-a925-64b248e4b43c', 'tblCurrency', 'CRNC', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1db163b0-5071-49dd-b9da-d7930bacb22c', 'tblCurrencyRate', 'CURR', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8736dc08-1417-4d6f-9522-804a9ed13693', 'tblOrderType', 'ORTY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f970f477-dcb2-4d29-b4d6-ac2bc13e8d12', 'tblPaymentType', 'PATY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ef168842-cb41-42bf-89a8-aa11ae587542', 'tblDeliveryType', 'DETY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('87d85b45-52de-4db1-9004-72c1b5dced55', 'tblDistrType', 'DITY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('53ff23e4-1a52-4cf3-950f-775031e0ba09', 'tblStock', 'STCK', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1d714b41-92bd-42cc-b841-9c35b4d6c2b7', 'tblStockDetail', 'STDT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('861be350-4153-4b10-bea3-0fd8717b24e3', 'tblStockItem', 'STIT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f295b572-361a-4ec3-b3ec-00d892c46915', 'tblStockIO', 'STIO', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('3cf37a22-736e-49a1-b090-70dab4697936', 'tblStockIODetail', 'STID', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9fb44146-2d50-4ecb-9a60-766d40d43104', 'tblStockIOItem', 'STII', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ebd96531-7cb6-4fa8-9eaa-1f7b341fe655', 'tblOrder', 'ORDR', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('6dc1fa44-3206-4cae-a823-102f05d92f4c', 'tblOrderDetail', 'ORDT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('97bd8e39-acd5-4021-9338-1f63bf31ca94', 'tblOrderDetailItem', 'ORDI', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('deb15ec6-16e5-4000-b321-36a0fb86d4f7', 'tblOrderProposal', 'ORPR', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5635c397-b442-4e91-922f-176ff00a8a19', 'tblReceivable', 'RECV', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9270fb0b-d886-497a-ba24-cb28a894cea9', 'tblCash', 'CASH', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e4a65cf2-bccf-4830-960e-bba97c743185', 'tblCashDetail', 'CASD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2fe6e690-e417-4d91-98cd-8ce323b63c30', 'tblClosure', 'CLSR', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('178003a4-187d-4a98-8f8e-8e3a3cb74cf8', 'tblActivityType', 'ACTY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7d804616-8833-4614-90b9-df4c49238180', 'tblActivity', 'ACTV', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c57f20cc-727e-490b-8a1d-e4294d4c9bb5', 'tblVisitType', 'VITY', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('eca78836-88a7-424b-b07e-2334b2f07f87', 'tblVisitRating', 'VIRA', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('85bcbf8f-884a-451e-b076-790788a876a4', 'tblVisitState', 'VSTA', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('31505a5c-6e5e-47b5-89a2-229e7bd95926', 'tblVisit', 'VIST', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c7675d3e-3ce6-497c-bf4a-72896e9031b9', 'tblVisitPerson', 'VIPE', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d6eec1fb-5f3d-462d-ac58-c21765271e15', 'tblVisitPlan', 'VIPL', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ce1d93b1-8252-40e2-a707-dff63fed9a48', 'tblVisitPlanDetail', 'VIPD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5a923c55-20a1-486b-927d-b94a5353dbc7', 'tblVisitPlanCalendar', 'VIPC', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5e1b9849-3929-4d8e-949c-af844b1a5516', 'tblMarketingResearch', 'MRES', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('caae54a2-e28a-4715-8804-ee45d0d6e3b3', 'tblMarketingDetail', 'MDET', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8669cf59-04e1-45d1-836a-780508016766', 'tblMarketingClient', 'MCLN', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5aa7355a-4da7-4e2a-bd90-0bbc48243a0f', 'tblProductMarketing', 'PMRK', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d742d66c-42ab-4ec0-a58a-8cc3639f4635', 'tblResearch', 'RES', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('0fbb475a-7f8c-47c6-8254-8fe3abf25fb4', 'tblQuestion', 'QUES', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('33083fb7-d9d6-47df-949a-7d93d07a6097', 'tblQuestionSel', 'QSEL', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ff8fe5ee-1b23-4091-a932-8e74b9ef3284', 'tblQuestionaire', 'QNRE', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8ad8d519-5450-4b5b-9679-6591d32234ca', 'extResearch', 'ERES', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('40dc9505-f03a-481a-94ba-2f1be4ca8e17', 'extVisit', 'EVIS', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('842c747d-f864-4452-baee-d44bc8849f60', 'extOrder', 'EORD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('47a6a218-f327-4c7f-903a-ac6c61f927a9', 'tblPhoto', 'PHOT', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('987d7437-d07e-4687-b2c3-d77b68aebf96', 'tblPromo', 'PRMO', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7766338b-62d9-4b02-908c-7f988a46c425', 'tblPromoDetail', 'PRMD', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9f3fbe56-b4d5-41bf-ad67-4d23cdb07226', 'tblPromoClient', 'PRMC', -1, 'N', 0, 1, 0, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- agent, cost centre, settings, ID counters
insert into tblUser (ROWID, UserUID, UserAID, IDCCenter, Name, FirstName, LastName, Password, Privilegia, HasPDA, MaxDiscount, Phone, Mobile, EMail, Area, Street, City, ZIP, Country, SYNCSTAT, AID, UID, DC, DM) values
  ('e9890104-039f-4f68-9136-507c20a67346', 'AG0001', 'AG0001', 'CC1', 'Jan Novák', 'Jan', 'Novák', '81dc9bdb52d04dc20036dbd8313ed055', null, 1, 10, '+420 222 111 000', '+420 603 111 222', 'jan.novak@example.com', 'Praha a Brno', 'Karlova 12', 'Praha 1', '11000', 'CZ', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblCostCenter (ROWID, IDCCenter, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('5b90fb83-02d0-4558-8340-6c221d24d69e', 'CC1', 'Středisko Praha', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblSettings (ROWID, KeyName, UserUID, Value, SYNCSTAT, AID, UID, DC, DM) values
  ('47c133df-aef3-415a-abd8-79bd7cd24b1c', 'data_xchg\ExportTimeout', null, '690', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2f8fa093-87d9-4dfc-9c86-76ef8abcec8f', 'SyncFiles', null, '1', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('88e7db09-d20e-40e3-a4c9-528afdf93ca8', 'Forms\form_order_detail\DefOrderType', null, 'FAK', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e6793a5e-7784-4127-aaec-a4d0e25fb187', 'Forms\form_client_detail\IDPriceList', null, 'ZAKL', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('baca7b76-cdf7-4f84-948b-c429568e68ed', 'Forms\form_order_detail\OrderText', null, 'Děkujeme za Vaši objednávku.', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d5182908-ff6e-400c-bde6-90a461c8216c', 'Forms\form_order_detail\Footer', null, 'Zalnevia demo s.r.o., Karlova 12, Praha 1, IČO 12345678', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('23e8554b-edc6-41c2-afda-fb935f366bd7', 'Forms\form_order_detail\ConSym', null, '0008', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
-- EET (eet/EetService): taxpayer's DIČ, premises and till ids, the certificate's KeyChain alias and password
insert into tblSettings (ROWID, KeyName, UserUID, Value, SYNCSTAT, AID, UID, DC, DM) values
  ('605882c9-00a7-4a6d-9073-cd29574c5393', 'EetDicPopl', null, 'CZ00000019', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8e77a787-434d-41da-9896-7019c2ae6785', 'EetIdProvoz', null, '11', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('4dd2b73a-0df3-40ee-baf3-b9c1bf4922dd', 'EetIdPokl', null, 'P1', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('94908ea7-3786-42d8-b93e-a73f5860786b', 'EetKeyAlias', null, 'eet', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('3b0d7c52-5e7a-4f0e-9d0c-61a2f4c8e1b7', 'EetKeyPassword', null, 'eet', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblIDGenerator (ROWID, TableName, Template, LastID, SYNCSTAT, AID, UID, DC, DM) values
  ('89c0b401-193f-42bb-9ed2-0df61c0d0719', 'ORDR', 'FA26#N4', 2, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9bb636da-743e-4746-91a2-370c972da8d4', 'ORDR', 'PR26#N4', 1, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8133a281-7fa4-45c8-bbfc-8dfb61b1ae9a', 'ORDR', 'OB26#N4', 1, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- VAT rates (IDVAT 0 none, 1 reduced, 2 base), currencies and a rate
insert into tblVat (ROWID, IDVAT, PercentVAT, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('8a21a1f6-e8aa-4d71-b1a6-a7698951f35d', '0', 0.0, 'Bez daně', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f301af50-2462-48a3-9513-97f84e598a58', '1', 12.0, 'Snížená sazba', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5ce6adfa-592e-46cd-89fd-ff8951fbd80f', '2', 21.0, 'Základní sazba', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblCurrency (ROWID, IdCurrency, Name, Country, SYNCSTAT, AID, UID, DC, DM) values
  ('02698d51-d846-4078-b72a-83d15b1c7682', 'CZK', 'Koruna česká', 'Česko', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('cde83a08-5ddb-4155-8b9f-29a1c8224d7d', 'EUR', 'Euro', 'EMU', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblCurrencyRate (ROWID, IdBank, IdCurrency, Amount, Rate, IdType, RateOrder, RateDate, SYNCSTAT, AID, UID, DC, DM) values
  ('334a6d53-dee9-4a60-acd6-05ea9bb75635', 'CNB', 'EUR', 1, 24.35, 'CNB', 1, '2026-12-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- products: groups, products, barcodes, a product set, user field definitions
insert into tblProductGroup1 (ROWID, IDGroup, IDParent, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('d62c1850-ea0f-406e-aa66-ddb91c1f6007', 'NAP', null, 'Nápoje', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b59d9432-ced8-4406-ab60-ae01e6036e40', 'POT', null, 'Potraviny', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('4fa683a3-3690-4f8b-9280-ba1424245ecf', 'DRO', null, 'Drogerie', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('66930814-3f04-4289-8da4-9637c1f9bb45', 'KAV', 'POT', 'Káva a čaj', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblProductGroup2 (ROWID, IDGroup, IDParent, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('2a8b2b96-d73b-4632-9637-1241b07d46ac', 'ZAL', null, 'Zalnevia', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9325f6e5-a706-470d-8ea0-e7e79a4d5f77', 'OST', null, 'Ostatní značky', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblProduct (ROWID, IDProduct, Code, Name, Nickname, IDUnit, IDVAT, Flags, Group1, Group2, Packaging, Packaging2, PcsPerUnit, PcsPerUnit2, PcsPerOrder, WeightPerUnit, EUPrice, DateStart, SYNCSTAT, AID, UID, DC, DM) values
  ('2809be7f-4adc-4ea4-b8e2-7be0c4bb169c', '1001', 'Z1001', 'Minerální voda 1,5 l', 'Voda 1,5', 'ks', '1', '', 'NAP', 'ZAL', 'ks', 'kar', 1, 6, 1, 1.5, 14.9, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c7249b2f-cffd-43d2-bd6e-c8a292c7a106', '1002', 'Z1002', 'Pomerančový džus 1 l', 'Džus 1l', 'ks', '1', '', 'NAP', 'OST', 'ks', 'kar', 1, 12, 1, 1.0, 32.0, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('4c16a4de-72ec-4cc1-9c8b-7568fcb3eadc', '1003', 'Z1003', 'Káva zrnková 1 kg', 'Káva 1kg', 'ks', '1', '', 'KAV', 'ZAL', 'ks', 'kar', 1, 6, 1, 1.0, 389.0, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('14765127-105b-48ae-98d4-507b0ee57df4', '1004', 'Z1004', 'Čokoláda mléčná 100 g', 'Čoko 100', 'ks', '1', 'B', 'POT', 'OST', 'ks', 'kar', 1, 24, 1, 0.1, 24.5, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e4a79bb4-3162-4c90-8ed3-8c840bfe384e', '1005', 'Z1005', 'Mýdlo tekuté 500 ml', 'Mýdlo', 'ks', '2', '', 'DRO', 'ZAL', 'ks', 'kar', 1, 12, 1, 0.5, 49.0, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5a201fab-22a0-47a5-a5f9-d887533ac070', '1006', 'Z1006', 'Dárkový balíček káva + čokoláda', 'Dárek', 'ks', '1', 'T', 'POT', 'ZAL', 'ks', null, 1, null, 1, 1.2, 420.0, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('459cd641-e1be-4802-bc2b-f7f996f06c7a', '1007', 'Z1007', 'Šampon 250 ml', 'Šampon', 'ks', '2', '', 'DRO', 'OST', 'ks', 'kar', 1, 20, 1, 0.25, 79.0, '2026-01-01 00:00:00', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblBarCode (ROWID, IDProduct, Code, Pcs, Packaging, SYNCSTAT, AID, UID, DC, DM) values
  ('84f9480f-a46b-407b-9de4-c3669fcff2f9', '1001', '8594001001002', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('06efbdff-9b87-4614-a369-f5f2b2e08b95', '1001', '8594001001064', 6, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c2550fcb-2ce5-4593-86d7-313f435991b8', '1002', '8594001002009', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('443f1511-56d7-4b38-9db0-6c6a206379da', '1002', '8594001002061', 12, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8a3604d6-25b9-4872-a972-65ec99c61e9a', '1003', '8594001003006', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('44651018-974d-4c31-b62c-0e19e8da370d', '1003', '8594001003068', 6, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('31dbec8f-161c-4dda-ae56-f18d2310f8d3', '1004', '8594001004003', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8ee068e9-23f3-4a3d-aeab-74b93a623c9b', '1004', '8594001004065', 24, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d9feaa64-fdeb-43d0-9a40-492aa003d545', '1005', '8594001005000', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('42c369e2-4ee5-441a-a033-8795fe799485', '1005', '8594001005062', 12, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7b364c09-0076-4a65-be66-d0c9df7bc1f1', '1006', '8594001006007', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d505ed49-d8d1-45eb-aa61-9d4683c3c350', '1007', '8594001007004', 1, 'ks', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('52b07421-dca2-4003-a6f4-88fbcd9e4235', '1007', '8594001007066', 20, 'kar', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblProductSet (ROWID, IDSet, IDProduct, Pcs, Packaging, PriceCoefficient, SYNCSTAT, AID, UID, DC, DM) values
  ('f239f9f8-47a0-479f-9509-52658b2a06eb', '1006', '1003', 1, 'ks', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d0e74b52-7281-4a81-a91f-70d39f5bc740', '1006', '1004', 2, 'ks', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblUserFieldDef (ROWID, TblNickname, IDKey, IDField, Number, Name, Flags, DefValue, SYNCSTAT, AID, UID, DC, DM) values
  ('c365d883-9bdf-47a0-8216-0c2a727d782b', 'CLI', null, 'ESHOP', 1, 'Objednává přes e-shop', 'B', '0', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('fbe96e75-80ce-4a7d-bc7c-1f61b54c29ed', 'CLI', null, 'SKLAD', 2, 'Kontakt na sklad', 'I', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('673ef020-de28-4c4b-af12-186d0fd339a9', 'PROD', null, 'DefOrder', 1, 'Výchozí objednávka (ks)', 'F', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into extClient (ROWID, RecordID, IDField, Data, SYNCSTAT, AID, UID, DC, DM) values
  ('4418fdb3-a352-48e2-b64a-80e564536c8a', '1001', 'ESHOP', '1', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ff516ae8-aedb-4760-a572-0e1bf815c561', '1001', 'SKLAD', 'p. Dvořák, 602 333 444', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into extProduct (ROWID, RecordID, IDField, Data, SYNCSTAT, AID, UID, DC, DM) values
  ('9b3e803e-21fc-4b3c-be98-36890cf64946', '1001', 'DefOrder', '12', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e1d46302-2c88-42a3-9050-ff7df601f26b', '1003', 'DefOrder', '2', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- client classification
insert into tblClientType (ROWID, IDGroup, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('d18db99c-c3f3-43bf-a254-18a4fdcfc584', 'MO', 'Maloobchod', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('a53e4d28-df91-4c7a-9ef9-00425e529d8d', 'VO', 'Velkoobchod', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d623cd46-e746-4d3f-8cff-27662e9b1983', 'HO', 'Gastro', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('bc01113c-5478-4c99-8067-196980bb4e99', 'LE', 'Lékárna', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblClientCategory (ROWID, IDGroup, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('f61f5058-66b5-427b-9e5d-61736ed96b07', 'A', 'Kategorie A', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('33434304-1f14-420c-ad3f-c2387b0dee35', 'B', 'Kategorie B', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblClientGroup1 (ROWID, IDGroup, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('5f2335b8-f047-4315-842b-bb58bc83bfb6', 'PRA', 'Praha', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c959548b-e9ce-403b-b3b6-725a56af25bd', 'BRN', 'Brno', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblClientGroup2 (ROWID, IDGroup, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('d26e0fe1-15ce-4a1c-a395-5f434cf0b666', 'KL', 'Klíčový zákazník', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('983c93af-ceae-4c91-add1-ab2b880deef9', 'BE', 'Běžný zákazník', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblRegion (ROWID, IDRegion, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('36f1ba31-80e8-4341-b348-9e9e719b376c', 'PHA', 'Praha', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('910eea95-ba9f-4f92-9211-6cf8e1af680a', 'BM', 'Brno-město', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- clients: AddressType F billing / D delivery (IDParent = billing client); with and without GPS
insert into tblClient (ROWID, IDClient, IDParent, AddressType, Type, Category, Group1, Group2, State, Name, Street, City, ZIP, Country, IDRegion, ICO, DIC, Tel, Email, IDPriceList, IDDiscount, IDPaymentType, DefOrderType, OrderDueDays, DeliveryDays, ProductList, GPS_LAT, GPS_LON, Credit, CreditActive, Blocked, NotPaying, SYNCSTAT, AID, UID, DC, DM) values
  ('acefdc39-bbb2-468a-b7f6-cbaf2301a5f5', '1001', null, 'F', 'MO', 'A', 'PRA', 'KL', 'A', 'Potraviny U Nováků s.r.o.', 'Vinohradská 25', 'Praha 2', '12000', 'CZ', 'PHA', '25123456', 'CZ25123456', '+420 222 333 444', 'objednavky@unovaku.cz', 'VO', 'SLQ', 'PREV', 'FAK', 14, 1, 1, 5007520, 1443810, 50000, 1, 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d62cf171-2121-4f8a-a5b4-a5ab2effb96f', '1002', '1001', 'D', 'MO', 'A', 'PRA', 'KL', 'A', 'Prodejna Nováků Vinohrady', 'Korunní 40', 'Praha 2', '12000', 'CZ', 'PHA', null, null, '+420 222 333 445', null, 'VO', 'SLQ', 'PREV', 'FAK', 14, 1, 1, 5007480, 1444260, null, 0, 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('fab29266-20b3-41dc-b455-00bee815ab60', '1003', null, 'F', 'MO', 'B', 'BRN', 'BE', 'A', 'Drogerie Květa', 'Masarykova 8', 'Brno', '60200', 'CZ', 'BM', '46987654', null, '+420 543 210 987', 'kveta@drogerie.cz', 'KL1003', null, 'HOT', 'PRO', 14, 1, 0, null, null, null, 0, 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('480d4fa0-ae5b-4a2c-bdfc-2db9ffe639ed', '1004', null, 'D', 'HO', 'B', 'PRA', 'BE', 'A', 'Kavárna Na Rohu', 'Náměstí Míru 3', 'Praha 2', '12000', 'CZ', 'PHA', '07654321', 'CZ07654321', '+420 777 888 999', null, 'ZAKL', null, 'HOT', 'PRO', 14, 1, 0, null, null, null, 0, 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('32083d27-30b6-4317-9282-ebebd56e4c2c', '1005', null, 'F', 'LE', 'A', 'PRA', 'KL', 'A', 'Lékárna U Zlatého hada', 'Karlova 3', 'Praha 1', '11000', 'CZ', 'PHA', '61234567', 'CZ61234567', '+420 224 225 226', 'lekarna@zlatyhad.cz', 'ZAKL', null, 'PREV', 'FAK', 14, 1, 0, 5008600, 1441700, 20000, 1, 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblProductList (ROWID, IDClient, IDProduct, Number, Coefficient, SYNCSTAT, AID, UID, DC, DM) values
  ('249c7bde-a4b9-422d-9fa9-d6c0d6765a84', '1001', '1001', 0, null, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('af440ab5-3f30-4758-9a4a-4f3051e3676c', '1001', '1002', 0, null, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e4d99713-0cc9-48f6-9e86-54dcac8ceec4', '1001', '1003', 0, 5.0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2efbdc75-70c6-4ab9-baa6-8fcb95c77dd1', '1002', '1001', 0, null, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblOrderProposal (ROWID, IDClient, IDProduct, Line, OrderPcs, Packaging, UnitPrice, InclVAT, SYNCSTAT, AID, UID, DC, DM) values
  ('226f0c74-e81a-4faa-8103-79c8c98395fd', '1001', '1001', 1, 24, 'ks', null, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('44cbe69e-c09c-4e80-b50b-e354bfdc17d2', '1001', '1002', 2, 12, 'ks', null, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('dfab6136-e222-4c15-b0b4-d61a75e4a743', '1001', '1003', 3, 2, 'ks', null, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- price lists: base ZAKL, derived VO (10 % off, then 0.50 less), client list KL1003, quantity discounts SLQ, action AKCE12, client action UA1004
insert into tblPriceList (ROWID, IDPriceList, IDType, IDPriceListBase, Coefficient, Offset, IDCurrency, DateStart, DateEnd, Name, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('3fb8a95a-f0f9-45d6-a9c3-4979c3bd7917', 'ZAKL', 'P', null, null, null, 'CZK', '2026-01-01 00:00:00', null, 'Základní ceník', 'Ceny bez DPH', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('23871cb5-7f5c-4a07-83e3-66066e92ef9e', 'VO', 'P', 'ZAKL', 10.0, 0.5, 'CZK', '2026-01-01 00:00:00', null, 'Velkoobchod', 'Základní ceník - 10 % - 0,50 Kč', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1f6b3e87-2953-41ac-9f33-e3fc7c4ca497', 'KL1003', 'P', 'ZAKL', null, null, 'CZK', '2026-01-01 00:00:00', null, 'Ceník Drogerie Květa', 'Klientský ceník', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5c2fe0b3-0510-4afb-a189-097b78ba5027', 'SLQ', 'D', null, null, null, 'CZK', '2026-01-01 00:00:00', null, 'Množstevní slevy', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('3c456483-6a01-4257-8273-521fc230237d', 'AKCE12', 'A', 'ZAKL', null, null, 'CZK', '2026-12-01 00:00:00', '2027-01-31 23:59:59', 'Prosincová akce', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('42575cb4-ccd6-4a21-9bf4-c08223ddefbf', 'UA1004', 'U', 'ZAKL', null, null, 'CZK', '2026-12-01 00:00:00', '2027-03-31 23:59:59', 'Akce Kavárna Na Rohu', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblPriceListDetail (ROWID, IDPriceList, IDProduct, PriceUnit, InclVAT, IDVAT, SYNCSTAT, AID, UID, DC, DM) values
  ('67a9db52-fa26-4d0f-969c-cbf23c64d9ce', 'ZAKL', '1001', 14.9, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9bd2fea0-1a63-4825-9910-b324e7ed9acb', 'ZAKL', '1002', 32.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c24a0cc5-2daa-4b36-9f73-0299866eb8c8', 'ZAKL', '1003', 389.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('169d7eeb-eedd-4cc9-b2e6-4a3b6398d033', 'ZAKL', '1004', 24.5, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d4287ffa-8a28-4e52-8a1f-ea64b6f3b0e7', 'ZAKL', '1005', 49.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8e93a0db-9174-416a-b5d9-70151188e627', 'ZAKL', '1007', 79.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('c63da8ee-d5a4-44d0-b209-8425a48c7887', 'KL1003', '1005', 44.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b7ce461f-1b42-4c3d-9e80-879fa1269cf3', 'KL1003', '1007', 71.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9ffed2d4-54c2-478c-9ddb-6e366473f79c', 'AKCE12', '1004', 19.9, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e0a0b265-1a45-41f6-95b1-dbfd94f12a08', 'AKCE12', '1002', 29.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('becedc3a-c786-442f-a3d0-f61c4b3cce89', 'UA1004', '1003', 359.0, 0, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblPriceListDiscount (ROWID, IDPriceList, IDProduct, Pcs1, Coefficient1, Pcs2, Coefficient2, Pcs3, Coefficient3, SYNCSTAT, AID, UID, DC, DM) values
  ('61fc6429-a1c5-49a7-bee0-564521073bdc', 'SLQ', '1001', 12, 3.0, 60, 6.0, 120, 10.0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('0af8614c-eec2-4942-8db1-bb2ca6453e7d', 'SLQ', '1003', 6, 5.0, 12, 8.0, null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('db6041ec-9629-4668-8ec6-512c3b115a4e', 'SLQ', '1005', 24, 4.0, null, null, null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblClientPriceList (ROWID, IDType, IDClient, IDPriceList, IDPriceListBase, DateStart, DateEnd, SYNCSTAT, AID, UID, DC, DM) values
  ('47fc1615-f685-47c9-aa51-14704f5a0176', 'U', '1004', 'UA1004', 'ZAKL', '2026-12-01 00:00:00', '2027-03-31 23:59:59', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- order, payment, delivery and distribution types; Options = cash char (N/I/O) + stock char (N/I/O/...) + letters; Comment = IDOrder template
insert into tblOrderType (ROWID, IDOrderType, Name, Options, Comment, IDStock, StockType, IDPriceList, IDPaymentType, IDDeliveryType, IDDistrType, Signature, SYNCSTAT, AID, UID, DC, DM) values
  ('a8e0a4e9-8b60-4a6d-b4be-9f1a40ab9e4a', 'FAK', 'Faktura', 'NOA', 'FA#Y2#N4', 'SKL1', 'L', null, 'PREV', 'OSOB', null, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('12037c74-0f64-4f33-9784-9f13e775be87', 'PRO', 'Prodejka (hotově)', 'IOA', 'PR#Y2#N4', 'SKL1', 'L', null, 'HOT', 'OSOB', null, 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('44f761f5-db36-40ee-80f4-0ad4e5844d0f', 'OBJ', 'Objednávka', 'NNA', 'OB#Y2#N4', null, null, null, 'PREV', 'ROZV', 'STD', 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblPaymentType (ROWID, IDPaymentType, Name, Priority, Flags, DueDays, IDCurrency, SYNCSTAT, AID, UID, DC, DM) values
  ('68ab39c5-710b-49b2-acb7-d4133f14f3a4', 'HOT', 'Hotově', 1, 'C', 0, 'CZK', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5d1ec34f-a1e8-43b3-bda5-3333644b412a', 'PREV', 'Převodem', 2, null, 14, 'CZK', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('200046d8-eb44-40e1-a547-9cc504a0cb56', 'KART', 'Platební karta', 3, null, 0, 'CZK', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblPaymentType (ROWID, IDPaymentType, Name, Priority, Flags, DueDays, IDCurrency, SYNCSTAT, AID, UID, DC, DM) values
  ('fde75e02-2594-49d9-b461-348b8354794a', 'HEET', 'Hotovost (EET)', 4, 'CE', 0, 'CZK', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblDeliveryType (ROWID, IDDeliveryType, Name, Price, IDVAT, InclVAT, FreeTotal, FreeInclVAT, SYNCSTAT, AID, UID, DC, DM) values
  ('e3e3f4c0-0559-47ac-8a3c-b66b2a590595', 'OSOB', 'Osobní odběr', 0.0, '2', 0, null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e132d0d6-9e19-493a-881c-75a37125e178', 'ROZV', 'Rozvoz', 150.0, '2', 0, 3000.0, 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblDistrType (ROWID, IDDistrType, Name, Price, IDVAT, InclVAT, FreeTotal, FreeInclVAT, SYNCSTAT, AID, UID, DC, DM) values
  ('3f3d7a22-20a7-4fa2-84d9-562d3ba72e0b', 'STD', 'Standardní distribuce', 0.0, '2', 0, null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- stocks: SKL1 the agent's van (L), CENTR main stock (S); counts and a batch of 1004
insert into tblStock (ROWID, IDStock, Name, Type, Label, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('669198ff-6afb-4366-b354-842d12c88260', 'SKL1', 'Mobilní sklad', 'L', 'Auto 1AB 2345', 'Sklad v autě agenta', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ef47ecc8-d3c8-4903-88f4-3502c5ae6baf', 'CENTR', 'Hlavní sklad', 'S', 'Centrální sklad', 'Praha-Hostivař', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblStockDetail (ROWID, IDStock, IDProduct, StockPcs, Blocked, SYNCSTAT, AID, UID, DC, DM) values
  ('d76a384c-0260-4535-9f16-4f751b58c482', 'SKL1', '1001', 48, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('6319e09d-8e7d-42f2-bc55-766c79fe3042', 'SKL1', '1002', 24, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7e0c4405-6020-419d-8647-c804db8a67ea', 'SKL1', '1003', 10, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('bb82a104-2541-43b9-bc64-b557ab891b09', 'SKL1', '1004', 20, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('edf96021-6396-4c32-a306-78bac01e1376', 'SKL1', '1005', 18, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('49912db1-365a-48d5-9f47-e045ee4c8531', 'SKL1', '1006', 3, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('19822b2e-bb09-4915-b7f5-79c34195a9ef', 'SKL1', '1007', 12, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9c6b7074-c5b9-4287-b3f3-26fb799e6a1c', 'CENTR', '1001', 600, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('94ce4261-5e72-4e0c-83ab-3b18be6a31ad', 'CENTR', '1003', 120, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b81773e1-2046-456c-ad77-e28a49849d95', 'CENTR', '1005', 240, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblStockItem (ROWID, IDStock, IDProduct, IDItem, Expiration, StockPcs, SYNCSTAT, AID, UID, DC, DM) values
  ('7445ac80-ed63-4f5a-99a4-a5f13e0423e6', 'SKL1', '1004', 'L2612A', '2027-06-30 00:00:00', 20, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- documents with lines (ROWSTAT B = closed), receivables, the cash register with the receipt of the cash sale, day closures
insert into tblOrder (ROWID, IDOrder, IDOrderType, IDClient, IDParent, IDCCenter, IDPriceList, IDPaymentType, IDDeliveryType, IDStock, IDCurrency, IssueDate, DeliveryDate, DueDate, VATDate, BaseVAT1, BaseVAT2, BaseVAT3, TotalVAT1, TotalVAT2, TotalVAT3, TotalDetail, TotalVATDetail, TotalDiscount, TotalAction, TotalRounding, Replicated, Comment, ROWSTAT, SYNCSTAT, AID, UID, DC, DM) values
  ('021d26b9-cb6b-4135-8fc3-1520a6735848', 'FA260001', 'FAK', '1002', '1001', 'CC1', 'VO', 'PREV', 'OSOB', 'SKL1', 'CZK', '2026-12-08 10:15:00', '2026-12-08 00:00:00', '2026-12-22 00:00:00', '2026-12-08 00:00:00', 854.12, 261.6, 0.0, 102.49, 54.94, 0.0, 1115.72, 157.43, 0.0, 0.0, 0.0, 1, null, 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7a7fcf72-9c35-439d-934b-8e93c0366b8e', 'FA260002', 'FAK', '1005', null, 'CC1', 'ZAKL', 'PREV', 'OSOB', 'SKL1', 'CZK', '2026-12-14 09:30:00', '2026-12-14 00:00:00', '2026-12-28 00:00:00', '2026-12-14 00:00:00', 0.0, 1378.0, 0.0, 0.0, 289.38, 0.0, 1378.0, 289.38, 0.0, 0.0, 0.0, 1, null, 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7a99d816-a945-46c6-acf8-611e566403b8', 'PR260001', 'PRO', '1003', null, 'CC1', 'KL1003', 'HOT', 'OSOB', 'SKL1', 'CZK', '2026-12-15 14:05:00', '2026-12-15 00:00:00', '2026-12-15 00:00:00', '2026-12-15 00:00:00', 0.0, 548.0, 0.0, 0.0, 115.08, 0.0, 548.0, 115.08, 0.0, 0.0, 0.0, 1, null, 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('74b717d5-1ebb-4d77-98c3-b8f04fd04253', 'OB260001', 'OBJ', '1004', null, 'CC1', 'ZAKL', 'PREV', 'ROZV', null, 'CZK', '2026-12-16 11:00:00', '2026-12-16 00:00:00', '2026-12-30 00:00:00', '2026-12-16 00:00:00', 1276.0, 0.0, 0.0, 153.12, 0.0, 0.0, 1276.0, 153.12, 0.0, 0.0, 0.0, 0, null, 'N', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblOrderDetail (ROWID, IDOrder, IDClient, IDProduct, Line, OrderPcs, DeliveredPcs, UnitPrice, IDVAT, BaseVoVAT, TotalVAT, InclVAT, Packaging, ROWSTAT, SYNCSTAT, AID, UID, DC, DM) values
  ('d3429468-daf0-42a5-97ce-d89ded9fb21f', 'FA260001', '1002', '1001', 1, 12, 12, 12.91, '1', 154.92, 18.59, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ccc5ef84-3784-4029-9e2e-16bbfcd49c2c', 'FA260001', '1002', '1003', 2, 2, 2, 349.6, '1', 699.2, 83.9, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1f10c259-5195-4cbc-bd47-4bbedf8fb0d5', 'FA260001', '1002', '1005', 3, 6, 6, 43.6, '2', 261.6, 54.94, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b337d9d6-1bfa-4b8a-bebf-1865f190e0f5', 'FA260002', '1005', '1005', 1, 12, 12, 49.0, '2', 588.0, 123.48, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('a71f0a25-572b-4ea5-aebd-485602486ba0', 'FA260002', '1005', '1007', 2, 10, 10, 79.0, '2', 790.0, 165.9, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('90b973a0-f476-4515-b34e-ec5682f4d91c', 'PR260001', '1003', '1005', 1, 6, 6, 44.0, '2', 264.0, 55.44, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('bc6d7c2c-6035-447b-abc7-4e7a48498751', 'PR260001', '1003', '1007', 2, 4, 4, 71.0, '2', 284.0, 59.64, 0, 'ks', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('da426218-a5a6-4fa4-a06f-e2346fd5bd98', 'OB260001', '1004', '1003', 1, 3, null, 359.0, '1', 1077.0, 129.24, 0, 'ks', 'N', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('21861ae1-7fc3-4c2e-8329-18617cb2a142', 'OB260001', '1004', '1004', 2, 10, null, 19.9, '1', 199.0, 23.88, 0, 'ks', 'N', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblReceivable (ROWID, IDOrder, IDClient, IDCurrency, DateIssue, DateDue, Total, NotPayed, SYNCSTAT, AID, UID, DC, DM) values
  ('7d8113c5-e067-4785-a6b8-6af9c36cd572', 'FA260001', '1001', 'CZK', '2026-12-08 00:00:00', '2026-12-22 00:00:00', 1273.15, 1273.15, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d1381efa-df81-4852-a352-698d5cb1c639', 'FA250117', '1001', 'CZK', '2026-11-02 00:00:00', '2026-11-16 00:00:00', 1850.0, 500.0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('7984720d-bb43-4df4-a257-7a8aab9bff5c', 'FA260002', '1005', 'CZK', '2026-12-14 00:00:00', '2026-12-28 00:00:00', 1667.38, 1667.38, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblCash (ROWID, IDCash, IDCurrency, Name, Credit, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('45ed6f3c-3e4c-4883-9a8e-23ca718830e0', 'CA1001', 'CZK', 'Pokladna CZK', 5663.08, 'Pokladna agenta (CZK)', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblCashDetail (ROWID, IDCash, IDDoc, IO, Type, Date, IssueDate, IDClient, IDOrder, IDOrderType, IDPaymentType, IDCurrency, Amount, Balance, BaseVAT1, BaseVAT2, BaseVAT3, TotalVAT1, TotalVAT2, TotalVAT3, TotalRounding, Purpose, ROWSTAT, SYNCSTAT, AID, UID, DC, DM) values
  ('5a26d3d6-6967-4252-9cc2-46ede27586a0', 'CA1001', 'CDG12600001', 'I', 'PL', '2026-12-15 14:06:00', '2026-12-15 14:06:00', '1003', 'PR260001', 'PRO', 'HOT', 'CZK', 663.08, 5663.08, 0.0, 548.0, 0.0, 0.0, 115.08, 0.0, 0.0, 'Úhrada PR260001', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblClosure (ROWID, IDType, StartDate, ClosureDate, SYNCSTAT, AID, UID, DC, DM) values
  ('a7f89de6-681d-4efc-8070-0df381e2b372', 'MA', '2026-12-14 00:00:00', '2026-12-14 18:00:00', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('4cb493fa-6a34-4b37-b995-9783cb0def2e', 'DU', '2026-12-14 00:00:00', '2026-12-14 18:00:00', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- visits: types, ratings, states, a tour plan (weekly, Mondays), a planned visit, a past visit
insert into tblVisitType (ROWID, IDVisitType, Name, UserFields, Orders, Receivables, Reclaims, Activity, History, ClientComment, Rating, VisitPerson, UserFieldsVisit, Photo, Delivery, SYNCSTAT, AID, UID, DC, DM) values
  ('905b0587-e5d1-47bd-9499-830813ad6914', 'OBCH', 'Obchodní návštěva', 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 1, 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1dc49461-308b-4718-8659-ba80718311d8', 'MERCH', 'Merchandising', 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 1, 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisitRating (ROWID, IDGroup, IDParent, Name, Value, SYNCSTAT, AID, UID, DC, DM) values
  ('55c93694-870a-4b98-8f87-b4ef9fd598db', '1', null, 'Výborná', 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('a43d749e-06f3-4d51-9f1a-c7c5c7a446c4', '2', null, 'Dobrá', 2, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('aea95206-cc97-44ec-9031-beb53d74149b', '3', null, 'Neúspěšná', 3, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisitState (ROWID, IDGroup, IDParent, Name, Value, SYNCSTAT, AID, UID, DC, DM) values
  ('ac7ac557-58bf-498e-8e74-1c56139c7314', 'OK', null, 'Proběhla', 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('663c5278-79d2-4d06-a679-d575a94ca0cf', 'ZAV', null, 'Zavřeno (uveďte důvod)', 1001, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblActivityType (ROWID, IDGroup, Name, SYNCSTAT, AID, UID, DC, DM) values
  ('f5634067-34c0-476f-8d49-b1ea67e55d95', 'TEL', 'Zavolat zákazníkovi', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b9a821df-719a-450b-a658-210faaee35e7', 'NAB', 'Poslat nabídku', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisitPlan (ROWID, Name, Description, Type, Start, RPattern, ROptions, UserUID, SYNCSTAT, AID, UID, DC, DM) values
  ('83e8ce6e-a00a-4511-9aa9-7263ffcc58a5', 'Trasa Praha - pondělí', 'Pondělní okruh Praha 1 a 2', null, '2026-12-07 00:00:00', 'W', '1;1;1', 'AG0001', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisitPlanDetail (ROWID, IDVisitPlan, IDClient, OrderNr, IDVisitType, UserUID, SYNCSTAT, AID, UID, DC, DM) values
  ('a1773d20-935b-4c0f-bf3e-8d0b801aceb4', '83e8ce6e-a00a-4511-9aa9-7263ffcc58a5', '1002', 1, 'OBCH', 'AG0001', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f5d6e0b2-5ebf-4cc2-b832-0776a78efc2f', '83e8ce6e-a00a-4511-9aa9-7263ffcc58a5', '1005', 2, 'OBCH', 'AG0001', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f5c37664-5ea7-41e3-aa0b-e8e2b6d92c0e', '83e8ce6e-a00a-4511-9aa9-7263ffcc58a5', '1004', 3, 'MERCH', 'AG0001', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisitPlanCalendar (ROWID, Date, IDVisitPlan, IDClient, IDVisitType, UserUID, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('13fc4805-2fd9-489f-acb2-c582cb7df567', '2026-12-18 00:00:00', null, '1003', 'OBCH', 'AG0001', 'Představit novou řadu šamponů', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblVisit (ROWID, IDClient, IDParent, IDVisitType, IDRating, IDState, DateStart, DateEnd, IssueDate, GPS_LAT, GPS_LON, Comment, ROWSTAT, SYNCSTAT, AID, UID, DC, DM) values
  ('1b2bf88f-ae81-4fe3-b5e4-6bcb39f694cd', '1002', '1001', 'OBCH', '1', 'OK', '2026-12-08 09:40:00', '2026-12-08 10:20:00', '2026-12-08 09:40:00', 5007481, 1444255, 'Doplněn regál s vodou, objednávka FA260001.', 'B', 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- research MR1PHARMA: questions (DefValue names a special wizard step, else Flags: upper case type S/I/F/D/B/C/M, lower case comment rules)
insert into tblMarketingResearch (ROWID, IDResearch, Name, DateStart, DateEnd, Status, IDVisitType, HideQuestionaire, QuestionTabName, Pcs1Name, Pcs2Name, PriceMask, StockMask, SYNCSTAT, AID, UID, DC, DM) values
  ('c6e5f294-2a6e-498f-b4f7-2e04324edc52', 'MR1PHARMA', 'Průzkum lékáren 2026', '2026-12-01 00:00:00', '2027-06-30 23:59:59', 'A', null, 0, 'Dotazník lékárna', 'Regál', 'Sklad', null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblQuestion (ROWID, IDQuestion, Name, Flags, DefValue, Comment, SYNCSTAT, AID, UID, DC, DM) values
  ('064b48d7-7f1b-4648-97c7-8a5532046562', 'Q01', 'Typ návštěvy', 'S', 'VisitType', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('fe7234a0-9a5c-492c-b94f-a386e2a5fdf0', 'Q02', 'Poznámka z minulé návštěvy', 'S', 'PrevVisitComment', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('8bb0c08d-501a-4f3e-8f2e-cf81d01bb25d', 'Q03', 'Je naše zboží vystaveno na regálu?', 'Bn', null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d6210b9d-96e8-4d43-be46-aadd6f989b92', 'Q04', 'Počet fasád našeho zboží', 'S', null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2bd0857f-cec5-4df1-99db-ee76979aace7', 'Q05', 'Spokojenost s dodávkami', 'C', null, null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('d1267316-3ee7-4261-b2d0-edad56a723f1', 'Q06', 'Fotografie regálu', 'S', 'Photo', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f50444ac-c0fe-4347-a15c-acd7032e3263', 'Q07', 'Doklady', 'S', 'Orders', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('1e126e92-a365-47da-a9e7-67d933ad615e', 'Q08', 'Hodnocení návštěvy', 'S', 'VisitEnd', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblQuestionSel (ROWID, IDQuestion, IDItem, Name, Flags, SYNCSTAT, AID, UID, DC, DM) values
  ('cbececb2-465b-4255-86ee-89fa6618e00c', 'Q05', '1', 'Spokojen', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('b5b14c77-719b-4c07-a46d-a6d91a57340b', 'Q05', '2', 'Částečně spokojen', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('e1ec25f4-a3f3-45f8-a1dd-10bed14e0451', 'Q05', '3', 'Nespokojen', 'c', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblProductMarketing (ROWID, IDProductMarketing, Name, IDManufacturer, Group1, Group2, SYNCSTAT, AID, UID, DC, DM) values
  ('b80af7ce-3a01-46fd-b99d-1a5aca159637', 'PM1005', 'Mýdlo tekuté 500 ml (Zalnevia)', 'ZAL', 'DRO', 'ZAL', 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblMarketingDetail (ROWID, IDResearch, IDType, IDProductOrQuestion, Number, SYNCSTAT, AID, UID, DC, DM) values
  ('1a615f5d-5271-4325-8336-ab7c88a90b76', 'MR1PHARMA', 'Q', 'Q01', 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('5dda3b36-c889-4547-b233-5731f5e7be20', 'MR1PHARMA', 'Q', 'Q02', 1, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2e5c611e-0548-47ac-b47f-3542e1200e01', 'MR1PHARMA', 'Q', 'Q03', 2, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('9603def0-62e7-4149-88c9-9c058c2cb752', 'MR1PHARMA', 'Q', 'Q04', 3, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('ca7e1fc1-0030-457b-873c-d5c96a6e6fcf', 'MR1PHARMA', 'Q', 'Q05', 4, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('cff5de4a-41e1-42df-a814-5ec8ea771235', 'MR1PHARMA', 'Q', 'Q06', 5, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('2aba8bf3-3021-4c3e-9671-bd7389b7cf46', 'MR1PHARMA', 'Q', 'Q07', 6, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('f9e09d35-40e6-4437-ad1e-09e223544a67', 'MR1PHARMA', 'Q', 'Q08', 7, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00'),
  ('0e6e0e5b-5976-4f69-97d5-3c690ffbf23c', 'MR1PHARMA', 'P', 'PM1005', 0, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
insert into tblMarketingClient (ROWID, IDResearch, IDClient, Type, SYNCSTAT, AID, UID, DC, DM) values
  ('827ec285-fd7f-48f0-8f5c-23d583740122', 'MR1PHARMA', '1005', null, 'S', '*', '*', '2026-12-01 08:00:00', '2026-12-01 08:00:00');

-- Sklady (stock): a card with nothing in stock in the main stock, shown only with the "Skladem" toggle off
insert into tblStockDetail (ROWID, IDStock, IDProduct, StockPcs, Blocked, SYNCSTAT, AID, UID, DC, DM) values
  ('c81520a3-3ba4-43aa-8526-43bd23f6d40f', 'CENTR', '1002', 0, 0, 'S', 'AG0001', 'AG0001', '2026-12-01 08:00:00', '2026-12-01 08:00:00');
