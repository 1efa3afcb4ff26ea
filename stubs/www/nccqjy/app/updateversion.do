{"code":0,"data":{"version":"1.0.1","publishtime":"2026-12-01 10:00:00","downloadurl":"http://127.0.0.1:8080/nccqjy/app/jsnccqjy.apk"}}
