CREATE TABLE IF NOT EXISTS VWSHYMND_T (contents_no integer NOT NULL, page_no integer NOT NULL, lyrics text, class_nm text, sub_class_nm text, songwriter text, PRIMARY KEY (contents_no, page_no));
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 1, '높으신주를찬양하세온땅의백성들아기쁨으로노래하며주앞에나아가세');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 2, '영광을주께돌리세하늘과땅이여성부성자성령께찬송과존귀를드리세');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 3, '기쁜노래부르세새아침이밝았네주의은혜크시니감사의노래드리세');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 4, '주의이름높이세모든입술로주는우리의반석이요피난처되시네');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 5, '별빛아래나신주구유에누이셨네목자들이경배하며천사들이노래하네');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 6, '구주나신기쁜소식온세상에전하세멀리있는이들에게평화의소식전하세');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 7, '다시사신주님을찬양하세무덤을이기시고생명의길여셨네할렐루야');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics) VALUES (100, 8, '성령이여임하소서우리맘에오셔서새힘을주시옵고주의길로이끄소서');
