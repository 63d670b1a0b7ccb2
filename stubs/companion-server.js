// Stand-in for the app's own companion server, which can't be had here. It serves what
// MessageListenService uses: a Socket.IO endpoint (path /socket.io/) and GET /api/friends, and
// takes POST /api/messages {to, message} so that a person or a test can send one user's direct
// message to another. Users, their tokens and friends come from a data file.
// Start: node stubs/companion-server.js [port, 0 for any free one] [users file]
// It listens on 127.0.0.1, prints "listening <port>", then a line for each connection,
// disconnection and friends list served. A line "drop" on its input drops every socket.
const fs = require('fs');
const http = require('http');
const path = require('path');
const readline = require('readline');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 0);
const usersFile = process.argv[3] || path.join(__dirname, 'companion-users.json');
const users = JSON.parse(fs.readFileSync(usersFile, 'utf8'));

const userByToken = (token) => users.find((user) => user.token === token);

// A compact JWS (header.payload.signature) whose header says alg ES256.
function isEs256Proof(proof) {
  const parts = typeof proof === 'string' ? proof.split('.') : [];
  if (parts.length !== 3) return false;
  try {
    return JSON.parse(Buffer.from(parts[0], 'base64url').toString('utf8')).alg === 'ES256';
  } catch (e) {
    return false;
  }
}

function reply(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const auth = req.headers.authorization || '';
  const user = auth.startsWith('Bearer ') ? userByToken(auth.slice(7)) : undefined;
  if (!user) return reply(res, 401, { error: 'unauthorized' });
  if (req.method === 'GET' && req.url === '/api/friends') {
    if (!req.headers['x-pop']) return reply(res, 401, { error: 'proof required' });
    console.log(`friends ${user.id}`);
    return reply(res, 200, user.friends.map(({ id, fullName, userId }) => ({ id, fullName, userId })));
  }
  if (req.method === 'POST' && req.url === '/api/messages') {
    let body = '';
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
      let msg;
      try {
        msg = JSON.parse(body);
      } catch (e) {
        return reply(res, 400, { error: 'body is not JSON' });
      }
      const room = String(msg.to);
      const sockets = io.sockets.adapter.rooms.get(room);
      io.to(room).emit('direct-chat:new-message', { senderId: user.id, message: msg.message });
      reply(res, 200, { delivered: sockets ? sockets.size : 0 });
    });
    return;
  }
  reply(res, 404, { error: 'not found' });
});

const io = new Server(server, { path: '/socket.io/' });
io.use((socket, next) => {
  const { token, proof } = socket.handshake.auth || {};
  const user = userByToken(token);
  if (!user || !isEs256Proof(proof)) return next(new Error('unauthorized'));
  socket.data.user = user;
  next();
});
io.on('connection', (socket) => {
  const { id } = socket.data.user;
  socket.join(id);
  console.log(`connect ${id} ${socket.handshake.auth.proof}`);
  socket.on('disconnect', () => console.log(`disconnect ${id}`));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (line.trim() === 'drop') io.disconnectSockets(true);
});

server.listen(port, '127.0.0.1', () => console.log(`listening ${server.address().port}`));
