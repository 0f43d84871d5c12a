// Local backend for the app's runs and tests, on 127.0.0.1 only: the real parse-server on
// PostgreSQL under /parse (classes are made on first save), and the team points feed file
// teams.xml beside this file, standing in for the feed's host.
const crypto = require('crypto');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');

const host = '127.0.0.1';
const port = 1337;

async function main() {
  const parseServer = new ParseServer({
    appId: 'CricketWorldCup',
    masterKey: crypto.randomBytes(16).toString('hex'),
    databaseURI: process.env.DATABASE_URI,
    serverURL: `http://${host}:${port}/parse`,
    allowClientClassCreation: true,
    enableAnonymousUsers: true,
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);
  app.get('/teams.xml', (req, res) => res.sendFile(path.join(__dirname, 'teams.xml')));
  app.listen(port, host, () => console.log(`backend on http://${host}:${port}`));
}

main().catch((e) => { console.error(e); process.exit(1); });
