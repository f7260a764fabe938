INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 1, 2, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (20, 1, 1, 0);
INSERT INTO bless (book, chapter, verse, sent) VALUES (80, 1, 2, 0);
