#!/usr/bin/env python3
"""Stand-in for the GPS-tracking web service that the app calls (the real one commands devices and
can't be had here). It serves each method the app posts to, computing the replies from a data file
and keeping changes in memory, and serves voice records from the data file's records/ folder.

    python3 stubs/tracking_server.py stubs/data/tracking.json 8866

Positions and warnings in the data file give their time as minutes before the server starts.
"""
import json
import math
import os
import sys
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

FORMAT = '%Y-%m-%d %H:%M:%S'


class Store:
    def __init__(self, path):
        with open(path, encoding='utf-8') as f:
            self.data = json.load(f)
        self.folder = os.path.dirname(os.path.abspath(path))
        self.lock = threading.Lock()
        now = datetime.now().replace(microsecond=0)
        for item in [p for d in self.data['devices'] for p in d.get('positions', [])] + self.data['warnings']:
            item['time'] = (now - timedelta(minutes=item.pop('ago'))).strftime(FORMAT)
        self.commands = []

    def account(self, user_id):
        return next((a for a in self.data['accounts'] if a['userID'] == user_id), None)

    def device(self, device_id):
        return next((d for d in self.data['devices'] if d['id'] == device_id), None)

    def devices_of(self, user_id):
        return [d for d in self.data['devices'] if d['owner'] == user_id]

    def warnings_of(self, login_id, type_id):
        ids = [d['id'] for d in self.devices_of(login_id)] if type_id == 0 else [login_id]
        return [w for w in self.data['warnings'] if w['device'] in ids]


def latest(device):
    positions = sorted(device.get('positions', []), key=lambda p: p['time'])
    return positions[-1] if positions else None


def code(status):
    return int(str(status).split('-')[0])


def tracking_status(device, position):
    """GetTracking's codes: 0 ACC off, 2 offline, 3 running."""
    if code(device['status']) not in (1, 2):
        return 2
    return 3 if position['speed'] > 0 else 0


def page(items, params):
    size = int(params.get('PageCount', 30))
    start = (int(params.get('PageNo', 1)) - 1) * size
    return items[start:start + size]


def login(store, p):
    kind = int(p['LoginType'])
    common = {'version': store.data['version'], 'url': store.data['updateUrl'], 'key2018': ''}
    if kind == 0:
        a = next((a for a in store.data['accounts'] if a['name'] == p['Name'] and a['password'] == p['Pass']), None)
        if a is None:
            return {'state': 1}
        info = dict(common, userID=a['userID'], timeZone=a['timeZone'], warnStr=a['warnStr'],
                    gaPhone='1' if a['phone'] else '0')
        return {'state': 0, 'userInfo': json.dumps(info)}
    d = next((d for d in store.data['devices'] if p['Name'] in (d['name'], d['sn']) and d['password'] == p['Pass']), None)
    if d is None:
        return {'state': 1}
    owner = store.account(d['owner'])
    info = dict(common, deviceID=d['id'], deviceName=d['name'], model=d['model'], modelName=d['modelName'],
                icon=d['icon'], timeZone=owner['timeZone'], warnStr=owner['warnStr'],
                gaPhone='1' if d['phone'] else '0')
    return {'state': 0, 'deviceInfo': json.dumps(info)}


def device_list(store, p):
    devices = store.devices_of(int(p['ID']))
    if not devices:
        return {'state': 2002}
    keys = ('id', 'name', 'model', 'modelName', 'sendCommand', 'icon', 'status')
    return {'state': 0, 'arr': [{k: d[k] for k in keys} for d in page(devices, p)]}


def device_set_format(store, p):
    sets = [s for s in store.data['deviceSets'] if s['language'] == p.get('Language')]
    return {'Code': 1 if sets else 0, 'list': [{'model': s['model'], 'commands': s['commands']} for s in sets]}


def device_status(store, p):
    d = store.device(int(p['DeviceID']))
    if d is None:
        return {'state': 1}
    position = latest(d)
    if code(d['status']) not in (1, 2):
        status = 4
    elif position and position['speed'] > 0:
        status = 3
    else:
        status = d['power']
    # A warning kind whose FilterWarn flag is 1 stays off the status line.
    flags = p.get('FilterWarn', '')
    shown = [w for w in store.warnings_of(d['id'], 1) if not flags[w['kind']:w['kind'] + 1] == '1']
    last = max(shown, key=lambda w: w['id']) if shown else None
    return {'state': 0, 'status': str(status), 'warnTxt': last['text'] if last else '',
            'warnTime': last['time'] if last else ''}


def news(store, p):
    return dict(store.data['news'], state=0)


def send_command(store, p):
    d = store.device(int(p['DeviceID']))
    if d is None or code(d['status']) not in (1, 2):
        return '-1'
    sets = [s for s in store.data['deviceSets'] if s['model'] == str(d['model'])]
    if p.get('Model') != str(d['model']):
        return '-2'
    types = ['CR'] + [c['type'] for s in sets for c in s['commands']]
    if p['CommandType'] not in types:
        return '-3'
    store.commands.append(p)
    print('command device=%s type=%s params=%s' % (d['id'], p['CommandType'], p.get('Paramter', '')), flush=True)
    return str(len(store.commands))


def tracking(store, p):
    d = store.device(int(p['DeviceID']))
    position = latest(d) if d else None
    if position is None:
        return {'state': 2002}
    return {'state': 0, 'positionTime': position['time'], 'lat': str(position['lat']), 'lng': str(position['lng']),
            'course': str(position['course']), 'speed': str(position['speed']), 'isStop': position['stop'],
            'stm': str(position['stm']), 'isGPS': position['g'], 'status': str(tracking_status(d, position))}


def address(store, p):
    lat, lng = float(p['Lat']), float(p['Lng'])
    place = min(store.data['places'], key=lambda c: (c['lat'] - lat) ** 2 + ((c['lng'] - lng) * math.cos(math.radians(lat))) ** 2)
    return place['name']


def geofences(store, p):
    fences = [f for f in store.data['geofences'] if f['device'] == int(p['DeviceID'])]
    if not fences:
        return {'state': 2002}
    return {'state': 0, 'geofences': [{'geofenceID': f['id'], 'fenceName': f['name'], 'lat': str(f['lat']),
                                       'lng': str(f['lng']), 'radius': str(f['radius']), 'createTime': f['createTime']}
                                      for f in fences]}


def delete_geofence(store, p):
    fence = next((f for f in store.data['geofences']
                  if f['id'] == int(p['GeofenceID']) and f['device'] == int(p['DeviceID'])), None)
    if fence is None:
        return '0'
    store.data['geofences'].remove(fence)
    return '1'


def save_geofence(store, p):
    fence_id, device_id = int(p['GeofenceID']), int(p['DeviceID'])
    if fence_id == 0:
        fence_id = max([f['id'] for f in store.data['geofences']] + [0]) + 1
        fence = {'id': fence_id, 'device': device_id, 'createTime': datetime.now().strftime(FORMAT)}
        store.data['geofences'].append(fence)
    else:
        fence = next((f for f in store.data['geofences'] if f['id'] == fence_id and f['device'] == device_id), None)
        if fence is None:
            return '0'
    fence.update(name=p['FenceName'], lat=float(p['Lat']), lng=float(p['Lng']), radius=p['Radius'])
    return '1'


def warn_list(store, p):
    warnings = sorted(store.warnings_of(int(p['ID']), int(p['TypeID'])), key=lambda w: -w['id'])
    if not warnings:
        return {'state': 2002}
    return {'state': 0, 'resSize': len(warnings),
            'arr': [{'id': w['id'], 'createDate': w['time'], 'deviceDate': w['time'],
                     'name': store.device(w['device'])['name'], 'warn': w['text']} for w in page(warnings, p)]}


def clear_warning(store, p):
    warning = next((w for w in store.warnings_of(int(p['ID']), int(p['TypeID'])) if w['id'] == int(p['ExceptionID'])), None)
    if warning is None:
        return {'state': 1}
    store.data['warnings'].remove(warning)
    return {'state': 0}


def new_warning(store, p):
    newer = [w for w in store.warnings_of(int(p['ID']), int(p['TypeID'])) if w['id'] > int(p['LastID'])]
    if not newer:
        return {'state': 2002}
    w = min(newer, key=lambda w: w['id'])
    return {'state': 0, 'id': w['id'], 'deviceID': w['device'], 'warnTxt': w['text'], 'warnTime': w['time']}


def device_detail(store, p):
    d = store.device(int(p['DeviceID']))
    if d is None:
        return {'state': 1}
    return {'state': 0, 'name': d['name'], 'sn': d['sn'], 'hireExpireTime': d['hireExpireTime'], 'type': d['modelName'],
            'phone': d['phone'], 'userName': d['contact'], 'cellPhone': d['cellPhone'], 'iccid': d['iccid'], 'icon': d['icon']}


def update_device(store, p):
    d = store.device(int(p['DeviceID']))
    if d is None:
        return {'state': 1}
    d.update(name=p['DeviceName'], phone=p['PhoneNumbe'], contact=p['CarUserName'], cellPhone=p['CellPhone'],
             icon=int(p['Icon']))
    return {'state': 2005}


def history(store, p):
    d = store.device(int(p['DeviceID']))
    positions = sorted((x for x in (d or {}).get('positions', []) if p['StartTime'] <= x['time'] <= p['EndTime']),
                       key=lambda x: x['time'])
    return {'state': 0, 'devices': [{'pt': x['time'], 'lat': str(x['lat']), 'lng': str(x['lng']), 'c': str(x['course']),
                                     's': str(x['speed']), 'stop': x['stop'], 'g': x['g'], 'stm': str(x['stm'])}
                                    for x in positions]}


def login_record(store, p):
    return store.account(int(p['ID'])) if int(p['TypeID']) == 0 else store.device(int(p['ID']))


def bind_phone(store, p):
    record = login_record(store, p)
    if record is None:
        return {'state': 1}
    record['phone'] = p['Phone']
    return {'state': 0}


def update_password(store, p):
    record = login_record(store, p)
    if record is None or record['password'] != p['OldPass']:
        return {'state': 1}
    record['password'] = p['NewPass']
    return {'state': 0}


def health(store, p):
    d = store.device(int(p['DeviceID']))
    readings = (d or {}).get('health', [])
    if not readings:
        return {'state': 2002}
    return {'state': 0, 'arr': readings}


METHODS = {
    'Login': login, 'GetDeviceList': device_list, 'GetDeviceSetFormat': device_set_format,
    'GetDeviceStatus': device_status, 'GetNews': news, 'SendCommandByAPP': send_command, 'GetTracking': tracking,
    'GetAddressByLatlng': address, 'GetGeofence': geofences, 'DelGeofence': delete_geofence,
    'SaveGeofence': save_geofence, 'GetWarnList': warn_list, 'ClearExceptionMessageByID': clear_warning,
    'GetNewWarn': new_warning, 'GetDeviceDetail': device_detail, 'UpdateDevice2': update_device,
    'GetDevicesHistory': history, 'BindPhone': bind_phone, 'UpdatePassword': update_password,
    'GetHealthData': health,
}


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        method = METHODS.get(self.path.strip('/'))
        if method is None:
            return self.reply(404, b'unknown method', 'text/plain')
        length = int(self.headers.get('Content-Length', 0))
        params = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8'), keep_blank_values=True).items()}
        with self.server.store.lock:
            result = method(self.server.store, params)
        body = result if isinstance(result, str) else json.dumps(result)
        self.reply(200, body.encode('utf-8'), 'text/plain; charset=utf-8')

    def do_GET(self):
        name = os.path.basename(self.path)
        path = os.path.join(self.server.store.folder, 'records', name)
        if not self.path.startswith('/records/') or not os.path.isfile(path):
            return self.reply(404, b'not found', 'text/plain')
        with open(path, 'rb') as f:
            self.reply(200, f.read(), 'audio/amr')

    def log_message(self, format, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2])), Handler)
    server.store = Store(sys.argv[1])
    print('serving on 127.0.0.1:%d' % server.server_address[1], flush=True)
    server.serve_forever()
