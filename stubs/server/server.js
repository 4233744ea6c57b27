// Stand-in for the app's backend: the REST API under /api/ and the socket.io chat server,
// served together by one local HTTP server. State lives in memory, seeded from data.json.
const http = require('http');
const fs = require('fs');
const path = require('path');
const qs = require('querystring');

const { users, videos } = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const follows = {}; // follower id -> Set of followed ids
const blocks = {}; // blocker id -> Set of blocked ids
const viewers = {}; // video id -> viewer count
const setOf = (map, id) => map[id] || (map[id] = new Set());
const findUser = (id) => users.find((u) => String(u.id) === String(id));
const findVideo = (id) => videos.find((v) => String(v.id) === String(id));
const fail = (msg) => ({ success: false, error_messages: msg });

const routes = {
  '/api/videos/single': (me, f) => {
    const v = findVideo(f.video_id);
    if (!v || !v.live) return fail('This video is not live');
    const owner = findUser(v.user_id);
    return { success: true, data: {
      video_id: v.id, user_id: v.user_id, name: owner.name, picture: owner.picture,
      unique_id: v.unique_id, stream_key: v.stream_key, title: v.title, description: v.description,
      snapshot: v.picture, link: v.link, video_url: v.video_url, viewer_cnt: viewers[v.id] || 0,
      payment_status: v.payment_status, currency: v.currency, amount: v.amount,
      is_private: v.is_private, is_following: setOf(follows, me.id).has(owner.id),
    } };
  },
  '/api/videos/view_count': (me, f) => {
    const v = findVideo(f.video_id);
    if (!v) return fail('Video not found');
    viewers[v.id] = (viewers[v.id] || 0) + 1;
    return { success: true, viewer_cnt: viewers[v.id] };
  },
  '/api/users/follow': (me, f) => {
    const u = findUser(f.user_id);
    if (!u) return fail('User not found');
    setOf(follows, me.id).add(u.id);
    return { success: true, message: `You are now following ${u.name}` };
  },
  '/api/users/unfollow': (me, f) => {
    const u = findUser(f.user_id);
    if (!u) return fail('User not found');
    setOf(follows, me.id).delete(u.id);
    return { success: true, message: `You have unfollowed ${u.name}` };
  },
  '/api/users/block': (me, f) => {
    const u = findUser(f.user_id);
    if (!u) return fail('User not found');
    setOf(blocks, me.id).add(u.id);
    setOf(follows, me.id).delete(u.id);
    return { success: true, message: `${u.name} has been blocked` };
  },
  '/api/videos/close': (me, f) => {
    const v = findVideo(f.video_id);
    if (!v || v.user_id !== me.id) return fail('Only the owner can close this video');
    v.live = false;
    return { success: true, message: 'Live streaming has been stopped' };
  },
  '/api/videos/check': (me, f) => {
    const v = findVideo(f.video_id);
    if (!v || !v.live) return fail('This video is not live');
    return { success: true, data: { viewer_cnt: viewers[v.id] || 0 } };
  },
};

const server = http.createServer((req, res) => {
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  const route = req.method === 'POST' && routes[req.url.split('?')[0]];
  if (!route) return send(404, fail('Not found'));
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const fields = qs.parse(body);
    const me = findUser(fields.id);
    if (!me || me.token !== fields.token) {
      return send(200, { success: false, error_messages: 'Invalid session, please sign in again', error_code: 104 });
    }
    send(200, route(me, fields));
  });
});

// Chat: a socket joins one room at a time; messages go to the other sockets in the room.
const io = require('socket.io')(server);
io.on('connection', (socket) => {
  socket.on('update sender', (data) => {
    if (socket.room && socket.room !== data.room) socket.leave(socket.room);
    socket.room = data.room;
    socket.join(socket.room);
  });
  socket.on('message', (msg) => {
    socket.to(msg.room || socket.room).emit('message', msg);
  });
});

const port = process.env.PORT || 3002;
server.listen(port, '127.0.0.1', () => {
  console.log(`backend stand-in listening on 127.0.0.1:${port}`);
});
