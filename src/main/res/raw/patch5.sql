INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 1, '주님의사랑노래해날마다나의입술로그사랑크고넓어서다헤아릴수없네', '김소망');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 2, '나의길인도하시네어두운밤에도주님의손잡고서두려움없이걷네', '이믿음');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 3, '감사의노래드리네작은것하나까지주님이주신선물감사로채우리', '박사랑');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 4, '은혜의강가에서목마른영혼이쉬네맑은물흐르듯이주의은혜넘치네', '최기쁨');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 5, '새아침의기도드리네오늘하루도주님과함께걸어가길원하네', '정평안');
INSERT OR IGNORE INTO VWSHYMND_T (contents_no, page_no, lyrics, songwriter) VALUES (98, 6, '소망의빛비추네어둠을지나서주님의약속따라새날을바라보네', '한빛나');
