CREATE TABLE IF NOT EXISTS VMRBMARK_T (contents_no integer NOT NULL, page_no integer NOT NULL, file_offset integer NOT NULL DEFAULT 0, ins_dt char(14) NOT NULL, PRIMARY KEY (contents_no, page_no, file_offset));
UPDATE VMRCFLPG_T SET filepath = 'midi/98/' || substr('00' || page_no, -3, 3) || '.mid' WHERE contents_no = 98;
