package com.telviza.xiaoxiaoshuo8.data
