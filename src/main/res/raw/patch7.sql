UPDATE VWSHYMND_T SET class_nm = '예배', sub_class_nm = '송영' WHERE contents_no = 100 AND page_no IN (1, 2);
UPDATE VWSHYMND_T SET class_nm = '예배', sub_class_nm = '찬양' WHERE contents_no = 100 AND page_no IN (3, 4);
UPDATE VWSHYMND_T SET class_nm = '성자', sub_class_nm = '성탄' WHERE contents_no = 100 AND page_no IN (5, 6);
UPDATE VWSHYMND_T SET class_nm = '성자', sub_class_nm = '부활' WHERE contents_no = 100 AND page_no IN (7);
UPDATE VWSHYMND_T SET class_nm = '성령', sub_class_nm = '성령 강림' WHERE contents_no = 100 AND page_no IN (8);
UPDATE VWSHYMND_T SET class_nm = '복음성가', sub_class_nm = '찬양과 감사' WHERE contents_no = 98 AND page_no IN (1, 3, 6);
UPDATE VWSHYMND_T SET class_nm = '복음성가', sub_class_nm = '믿음과 소망' WHERE contents_no = 98 AND page_no IN (2, 4, 5);
