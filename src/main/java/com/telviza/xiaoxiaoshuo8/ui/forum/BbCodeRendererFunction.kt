package com.telviza.xiaoxiaoshuo8.ui.forum
