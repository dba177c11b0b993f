-- Stand-in for the MyLaps timing software's local MySQL database (read by UvpMylapsService /
-- ExportRawMylapsDataThread: Passings > "Report ruwe meetdata").
-- URL, user and password are hard-coded in UvpMylapsService:
--   jdbc:mysql://localhost:3306/local_uvpmylaps?serverTimeZone=UTC, uvpmylaps-local / DB_PASSWORD_PLACEHOLDER
-- Load as root on MariaDB:  mysql < stubs/mylaps.sql   (safe to run again)
CREATE DATABASE IF NOT EXISTS local_uvpmylaps;
CREATE USER IF NOT EXISTS 'uvpmylaps-local'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON local_uvpmylaps.* TO 'uvpmylaps-local'@'localhost';
-- also for 127.0.0.1, in case skip_name_resolve is on (the JDBC driver connects over TCP)
CREATE USER IF NOT EXISTS 'uvpmylaps-local'@'127.0.0.1' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
GRANT ALL ON local_uvpmylaps.* TO 'uvpmylaps-local'@'127.0.0.1';
FLUSH PRIVILEGES;

-- One row per passing. ChipTime is the whole second; MilliSecs is a signed correction such as
-- '+123' or '-600' (getMylapsPassings uses its first and last three characters).
CREATE TABLE IF NOT EXISTS local_uvpmylaps.times (
  ID        INT AUTO_INCREMENT PRIMARY KEY,
  Location  VARCHAR(20) NOT NULL,
  Chip      VARCHAR(20) NOT NULL,
  ChipType  VARCHAR(10),
  ChipTime  DATETIME    NOT NULL,
  MilliSecs VARCHAR(10),
  LapRaw    INT
);
-- Example row (tests insert their own):
-- INSERT INTO local_uvpmylaps.times (Location, Chip, ChipType, ChipTime, MilliSecs, LapRaw)
--   VALUES ('Finish', '0000041', 'UH', '2024-06-01 10:25:30', '+123', 1);
