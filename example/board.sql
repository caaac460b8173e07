-- A small board for the example DBWatcher.ini.
DROP TABLE IF EXISTS board, board_log, board_upd;

CREATE TABLE board (
	id      INTEGER PRIMARY KEY,
	title   VARCHAR(200) NOT NULL,
	body    TEXT,
	writer  VARCHAR(50),
	updated TIMESTAMP NOT NULL DEFAULT now()
);

-- ids of changed or deleted rows, written by the application
CREATE TABLE board_log (id INTEGER NOT NULL);

-- the update table that an incremental run fills and empties
CREATE TABLE board_upd (id INTEGER NOT NULL);

INSERT INTO board (id, title, body, writer) VALUES
	(1, 'Welcome', 'First post on the board.', 'admin'),
	(2, 'Rules', 'Be kind.
Stay on topic.', 'admin'),
	(3, 'Hello', 'Nice to meet you all.', 'kim');
